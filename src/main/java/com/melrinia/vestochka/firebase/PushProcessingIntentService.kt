/*
 * Runs the two push operations that VestochkaMessagingService queues, on the IntentService worker
 * thread, one intent at a time in arrival order. A token operation saves the FCM token to
 * preferences, where KeyUtils later reads it under the same key. A push operation parses the JSON
 * payload and stores it as a Notification row. It then raises the plugin's flag, posts a system
 * notification and forwards the raw payload to VestochkaPlugin.
 */
package com.melrinia.vestochka.firebase

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.melrinia.VestochkaPlugin
import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.model.NotificationInfo
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource
import com.melrinia.vestochka.data.repository.notification.NotificationRepository
import com.melrinia.vestochka.utils.KeyUtils
import com.melrinia.vestochka.utils.NotificationUtils
import com.melrinia.vestochka.utils.PrefUtils

/**
 * Does the push work off the main thread; the extra OPERATION_EXTRA names the operation.
 */
class PushProcessingIntentService : IntentService("PushProcessingIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or an unknown operation falls through and does nothing.
        when (intent?.getStringExtra(OPERATION_EXTRA)) {
            REGISTER_PUSH_KEY -> registerPushKey(intent.getStringExtra(TOKEN_EXTRA))
            // A push without a payload extra is dropped before any parsing.
            PROCESS_PUSH -> processPush(intent.getStringExtra(PAYLOAD_EXTRA) ?: return)
        }
    }

    /**
     * Keeps the device's FCM token for getPushToken: the given one, else the one FirebaseMessaging has.
     */
    private fun registerPushKey(givenToken: String?) {
        val token = givenToken ?: try {
            // Tasks.await blocks, which the worker thread allows; any failure leaves the token
            // null, so nothing is saved.
            Tasks.await(FirebaseMessaging.getInstance().token)
        } catch (e: Exception) {
            Log.d(VestochkaPlugin.TAG, "No push token: " + e)
            null
        }
        // A null or empty token keeps whatever token was saved before.
        if (!token.isNullOrEmpty()) {
            PrefUtils.saveToPrefs(this, "KEY_PUSH_TOKEN", token)
        }
    }

    /**
     * Stores the push, flags it, shows it and hands its payload to the page.
     */
    private fun processPush(payload: String) {
        val info = Gson().fromJson(payload, NotificationInfo::class.java)
        // Only an encrypt value of true picks encryptedContent, and the row keeps that text as
        // received, still encrypted.
        val content = if (info.encrypt == true) info.encryptedContent else info.content
        // use closes the helper after the single insert. The date prefers deliveryTime, then
        // acceptTime, then the current time, and status starts at 0.
        NotificationDataSource(this).use { NotificationRepository(it, this).addNotification(Notification(info.id,
                info.deliveryTime ?: info.acceptTime ?: System.currentTimeMillis(), content, info.senderId, 0,
                info.mimeType)) }
        VestochkaPlugin.setNotificationFlag(true, this)
        // A missing id gives notification id 0, so such pushes replace one another in the tray,
        // and Long ids are cut to Int. Only the shown text is decoded; the tap intent and the page
        // get the raw payload.
        NotificationUtils.showNotification(this, (info.id ?: 0L).toInt(), KeyUtils.decodeMessage(content), payload)
        VestochkaPlugin.sendNotificationPayload(payload)
    }

    companion object {
        const val OPERATION_EXTRA = "com.melrinia.vestochka.PUSH_OPERATION_TYPE_EXTRA"
        const val TOKEN_EXTRA = "com.melrinia.vestochka.PUSH_TOKEN_EXTRA"
        const val PAYLOAD_EXTRA = "com.melrinia.vestochka.PUSH_PAYLOAD_EXTRA"
        const val REGISTER_PUSH_KEY = "com.melrinia.REGISTER_PUSH_KEY_INTENT"
        const val PROCESS_PUSH = "com.melrinia.PROCESS_PUSH_INTENT"
    }
}
