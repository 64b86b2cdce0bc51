/*
 * Reads whether the app may post notifications, and posts one notification per push whose tap
 * reopens the app with that push's payload.
 */
package com.melrinia.vestochka.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationUtils {

    fun isNotificationEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Shows text on the channel "id_product"; a tap opens the app's launch activity with the extra
     * "vskPush" = payload.
     */
    fun showNotification(context: Context, id: Int, text: String?, payload: String) {
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so id_product must be created first. PRIORITY_HIGH matters only on earlier
        // versions.
        val builder = NotificationCompat.Builder(context, "id_product")
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
        // Without a launch intent the notification still shows but does nothing when tapped.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("vskPush", payload)
            // Using id as the request code keeps one PendingIntent per notification id, so
            // FLAG_UPDATE_CURRENT only overwrites the payload of a notification with the same id.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // A later post with the same id replaces the earlier notification in the tray.
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }
}
