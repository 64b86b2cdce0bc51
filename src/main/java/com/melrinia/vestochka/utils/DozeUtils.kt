/*
 * Checks and requests this package's exemption from battery optimisations. checkWhiteList reads
 * the current state, and getDozeEnableIntent builds the system request without starting it.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object DozeUtils {

    /**
     * Whether the system already lets this app ignore battery optimisations.
     */
    fun checkWhiteList(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * The system's request to let this package ignore battery optimisations.
     */
    fun getDozeEnableIntent(context: Context): Intent {
        // The package: URI names the app the system screen asks about, so a resolving activity
        // must accept that scheme.
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
    }
}
