/*
 * Maps a lowercase manufacturer name to the package and activity class of that vendor's autostart
 * screen, so callers can build an explicit component intent for it. Two entries share a package
 * but name different activities.
 */
package com.melrinia.vestochka.utils

/**
 * The vendors' own screens where the user lets an app start on its own.
 */
enum class AutoStartSetting(val brand: String, val pckg: String, val clss: String) {
    XIAOMI("xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
    LETV("letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
    HONOR("honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
    HUAWEI("huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    OPPO("oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    VIVO("vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    ASUS("asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity");

    companion object {
        /**
         * The setting of a lowercase manufacturer name, or null for a brand without one.
         */
        fun getByBrand(brand: String): AutoStartSetting? = values().firstOrNull { it.brand == brand }
    }
}
