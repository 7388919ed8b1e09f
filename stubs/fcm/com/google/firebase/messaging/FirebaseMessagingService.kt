// Stand-in for Firebase Cloud Messaging's service base class (see FirebaseMessaging.kt): a plain
// Android service whose callbacks the app overrides. Not the real library.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
