/*
 * Stores each new push token in the default shared preferences. For every message that arrives, it
 * starts NotificationActivity with the whole RemoteMessage as a parcelable extra.
 */
package com.fenmemex.taximeter

import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's push service: keeps this device's token under the preference "message_token" (the
 * bookings addressed to it are found by that token) and shows each received message to the
 * driver in NotificationActivity, which reads it from the extra "msg".
 */
class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // apply() writes to disk in the background, but the in-memory preferences hold the token
        // at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("message_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A service has no task of its own, so NEW_TASK is needed to start an activity from it.
        startActivity(Intent(this, NotificationActivity::class.java)
                .putExtra("msg", message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
