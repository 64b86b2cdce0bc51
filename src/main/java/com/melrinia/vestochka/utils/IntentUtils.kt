/*
 * Starts an activity intent only when the package manager resolves it; otherwise it does nothing,
 * and the caller gets no signal.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.content.Intent

object IntentUtils {

    /**
     * Starts the intent only when an activity resolves it.
     */
    fun safeStartActivity(context: Context, intent: Intent) {
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}
