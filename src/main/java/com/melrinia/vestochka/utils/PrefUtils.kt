/*
 * Stores the plugin's Boolean and String values in one private SharedPreferences file. A key must
 * be read with the type it was written with, or SharedPreferences throws ClassCastException.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The plugin's values, in one private SharedPreferences file.
 */
object PrefUtils {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("vestochka_prefs", Context.MODE_PRIVATE)

    fun saveToPrefs(context: Context, key: String, value: Boolean) {
        // apply updates memory at once and writes to disk later, so a read right after sees the
        // new value.
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun saveToPrefs(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getFromPrefs(context: Context, key: String, defaultValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defaultValue)

    fun getFromPrefs(context: Context, key: String, defaultValue: String): String =
        prefs(context).getString(key, defaultValue) ?: defaultValue
}
