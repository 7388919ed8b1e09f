/*
 * Turns Firebase push traffic into local notifications and keeps the server supplied with this
 * device's push token. A new token is sent with the device id to the realtime repository from the
 * application container, on a background coroutine. Each incoming data message is routed by its
 * "event" value to one of the OkyNotificationManager methods. Ops alerts are always shown, while
 * all other events are dropped when the app is in the foreground with its SSE stream connected.
 */
package com.renbevik.mobile.data.notification

import android.os.SystemClock
import android.util.Log
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.data.fcm.FcmDeviceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OkyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val deviceId = FcmDeviceId.get()
        Log.i(TAG, "onNewToken deviceId=$deviceId tokenSuffix=${token.takeLast(8)}")
        // If the application is not an OkyApplication or its container is not ready yet, the token
        // is only logged and never registered here.
        val repo = (applicationContext as? OkyApplication)?.container?.realtimeRepository
        if (repo == null) {
            Log.w(TAG, "onNewToken skipped: repository not ready")
            return
        }
        // The launch uses a new scope, so onNewToken returns before registration finishes and
        // nothing waits for or cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            repo.registerFcmToken(token, deviceId)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Both wall-clock and monotonic arrival times are captured before any work, but they are
        // only used in the log line.
        val arrivalWallMs = System.currentTimeMillis()
        val arrivalMonoMs = SystemClock.elapsedRealtime()
        // A payload without "event" is treated as an asking event, so it follows the asking branch
        // below.
        val event = message.data["event"] ?: "terminal.asking.edge"
        val serverSentAt = message.data["server_sent_at"] ?: ""
        Log.i(
            TAG,
            "received event=$event from=${message.from} sentTime=${message.sentTime} " +
                "serverSentAt=$serverSentAt receivedAt=$arrivalWallMs uptimeMs=$arrivalMonoMs " +
                "dataKeys=${message.data.keys.sorted()}",
        )

        val nm = OkyNotificationManager(this)

        // This check comes before the foreground check, so ops alerts are shown even while SSE is
        // connected.
        if (event == "ops_alert") {
            val title = message.data["title"] ?: "RenbeVik 운영 알림"
            val body = message.data["message"] ?: ""
            Log.i(TAG, "dispatch ops_alert notification title=$title")
            nm.sendOpsAlertNotification(title, body)
            return
        }

        // The foreground SSE stream already delivers these events, so no push notification is shown.
        val repo = (applicationContext as? OkyApplication)?.container?.realtimeRepository
        // Both conditions must hold; a null repository means the notification is shown.
        if (repo?.isInForeground() == true && repo.isSseConnected()) {
            Log.i(TAG, "skip FCM notification because foreground SSE is connected event=$event")
            return
        }

        when (event) {
            "terminal.asking.edge" -> {
                val tabId = message.data["tabId"] ?: ""
                // An empty tabId falls back to a batch asking notification with a count of 1.
                if (tabId.isNotEmpty()) {
                    val terminalTitle = message.data["title"] ?: ""
                    val question = message.data["question"] ?: ""
                    val askingId = message.data["askingId"] ?: ""
                    val instanceId = message.data["terminalInstanceId"] ?: ""
                    Log.i(
                        TAG,
                        "dispatch remote-asking notification tab=$tabId askingId=$askingId",
                    )
                    nm.sendRemoteAskingNotification(
                        title = terminalTitle,
                        question = question,
                        tabId = tabId,
                        askingId = askingId,
                        terminalInstanceId = instanceId,
                    )
                } else {
                    Log.i(TAG, "dispatch asking fallback notification (no tabId)")
                    nm.sendBatchAskingNotification(1)
                }
            }
            "terminal.all_done" -> {
                // A missing or non-numeric count, such as "abc", becomes 1.
                val count = message.data["count"]?.toIntOrNull() ?: 1
                val summary = message.data["summary"] ?: ""
                // A blank summary gives an empty list; otherwise there is one pair whose second
                // element is empty.
                val terminals = if (summary.isNotBlank()) listOf(summary to "") else emptyList()
                Log.i(TAG, "dispatch all_done notification count=$count summary=$summary")
                nm.sendAllDoneNotification(terminals, count)
            }
            else -> {
                // Unrecognised events still produce a generic asking notification with a count of
                // 1.
                Log.i(TAG, "dispatch asking fallback notification event=$event")
                nm.sendBatchAskingNotification(1)
            }
        }
    }

    companion object {
        private const val TAG = "OkyFCM"
    }
}
