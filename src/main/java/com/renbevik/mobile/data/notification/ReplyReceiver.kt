package com.renbevik.mobile.data.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.renbevik.mobile.OkyApplication
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the inline remote-input reply from a notification and forwards it
 * to the originating tab as a terminal command.
 *
 * Behaviour:
 *  - text or tab id empty → log a warning and bail.
 *  - send finished → update the originating notification with the status.
 *  - send failure → log a warning.
 *
 * The `goAsync()` wrapper keeps the receiver alive while the
 * suspending send runs on the IO dispatcher.
 */
class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REPLY) return

        val results = RemoteInput.getResultsFromIntent(intent)
        // Trimming makes a whitespace-only reply count as empty and get rejected below.
        val text = results?.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim()
        val tabId = intent.getStringExtra(EXTRA_TAB_ID)
        if (text.isNullOrEmpty() || tabId.isNullOrEmpty()) {
            Log.w(TAG, "reply ignored: text or tabId empty (tab=$tabId)")
            return
        }
        // Missing extras become empty strings, not null, before being passed to the send.
        val askingId = intent.getStringExtra(EXTRA_ASKING_ID).orEmpty()
        val instanceId = intent.getStringExtra(EXTRA_INSTANCE_ID).orEmpty()
        // -1 marks a missing notification id; the finally block uses it to tell whether there is a
        // notification to touch.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)

        // Grab the relay client off the application container. If it isn't
        // available yet the reply is dropped.
        val app = context.applicationContext as? OkyApplication
        val repo = app?.container?.realtimeRepository
        if (repo == null) {
            Log.w(TAG, "reply skipped: repository not ready")
            return
        }

        // One id per reply, logged on both the success and error paths so the two can be matched.
        val commandId = UUID.randomUUID().toString()
        // goAsync() keeps the BroadcastReceiver alive long enough for the
        // suspending send to complete. We mark it finish() once the request
        // resolves (success OR failure).
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = repo.sendTerminalCommand(
                    tabId = tabId,
                    text = text,
                    commandId = commandId,
                    terminalInstanceId = instanceId,
                    askingId = askingId,
                )
                // A null result is reported as "failed", so the notification is still updated
                // rather than left showing the pending reply.
                val status = result?.status ?: "failed"
                Log.i(TAG, "reply sent tab=$tabId cmd=$commandId status=$status")

                // Update the originating notification with the send status.
                val nm = OkyNotificationManager(context)
                nm.updateReplySent(
                    notifId = notifId,
                    tabId = tabId,
                    text = text,
                    status = status,
                )
            } catch (e: Exception) {
                Log.w(TAG, "reply send error tab=$tabId cmd=$commandId", e)
            } finally {
                if (notifId >= 0) {
                    try {
                        NotificationManagerCompat.from(context)
                    } catch (e: Exception) {
                    }
                }
                // Sitting in finally, this runs exactly once on success, on a caught error and
                // when the notification update throws; the broadcast stays pending until then.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "com.renbevik.mobile.action.REMOTE_REPLY"
        const val KEY_REPLY_TEXT = "reply_text"
        const val EXTRA_TAB_ID = "tab_id"
        const val EXTRA_ASKING_ID = "asking_id"
        const val EXTRA_INSTANCE_ID = "terminal_instance_id"
        const val EXTRA_NOTIF_ID = "notif_id"
        private const val TAG = "OkyReply"
    }
}
