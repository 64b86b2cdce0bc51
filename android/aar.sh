#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to the folder $1, mends what Debian's aapt (Android 10) can't
# read in them, and runs aapt over their resources and the project's: R.java goes to $1/r, the
# resource table to $1/resources.ap_, and the AARs' class jars, joined by ':', to $1/jars.txt.
set -euo pipefail
dir=$1
root=$(cd "$(dirname "$0")/.." && pwd)
jars=() res=() pkgs=()
for aar in "$dir"/*.aar; do
    out=${aar%.aar}
    if [ ! -d "$out" ]; then
        unzip -q -o "$aar" -d "$out"
        rm -rf "$out"/res/*-v3?
        find "$out" -path '*/res/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar" *\/>/d' {} +
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && jars+=("$jar")
    done
    [ -d "$out/res" ] && res+=(-S "$out/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1))
done
mkdir -p "$dir/r"
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$dir/r" -F "$dir/resources.ap_"
(IFS=:; printf '%s' "${jars[*]}") > "$dir/jars.txt"
