/*
 * Stores the client id in preferences and echoes it back, so the page receives exactly what it
 * sent.
 */
package com.melrinia.vestochka.utils

import android.content.Context

object BindUtils {

    /**
     * Keeps the client id that the page gives and answers it.
     */
    fun setClientId(context: Context, clientId: String): String {
        PrefUtils.saveToPrefs(context, "KEY_CLIENT_ID", clientId)
        return clientId
    }
}
