/*
 * Turns FCM callbacks into intents for PushProcessingIntentService, so the token and push work
 * runs there. Each callback queues one intent that carries an operation and a single value.
 */
package com.melrinia.vestochka.firebase

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

/**
 * Receives the device's FCM token and data messages and hands them to PushProcessingIntentService.
 */
class VestochkaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        start(PushProcessingIntentService.REGISTER_PUSH_KEY, PushProcessingIntentService.TOKEN_EXTRA, token)
    }

    /**
     * The message's data, as one JSON object, is the payload.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // FCM data values are all strings, so the payload holds numbers as strings, e.g.
        // {"id":"7"}.
        start(PushProcessingIntentService.PROCESS_PUSH, PushProcessingIntentService.PAYLOAD_EXTRA,
                JSONObject(message.data as Map<*, *>).toString())
    }

    private fun start(operation: String, key: String, value: String) {
        // Each call queues one more intent, and the IntentService handles queued intents one after
        // another.
        startService(Intent(this, PushProcessingIntentService::class.java)
                .putExtra(PushProcessingIntentService.OPERATION_EXTRA, operation)
                .putExtra(key, value))
    }
}
