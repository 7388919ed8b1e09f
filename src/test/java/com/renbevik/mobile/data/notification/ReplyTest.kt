/*
 * Checks inline replies to an asking notification: the reply action's PendingIntent is fired with
 * RemoteInput results, the receiver sends the answer to the stub server, and the notification is
 * replaced by a status line.
 */
package com.renbevik.mobile.data.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.startStubServer
import com.renbevik.mobile.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    private val app = ApplicationProvider.getApplicationContext<OkyApplication>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun reply(text: String) {
        // The newest notification's only action, the reply action.
        val action = notifications.allNotifications.last().actions.single()
        val fillIn = Intent()
        // Builds the fill-in intent the system sends when the user types into the notification.
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(ReplyReceiver.KEY_REPLY_TEXT).build()),
            fillIn,
            Bundle().apply { putCharSequence(ReplyReceiver.KEY_REPLY_TEXT, text) },
        )
        action.actionIntent.send(app, 0, fillIn)
        // Runs the receiver's work posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() also checks that the status replaced the question rather than adding a
     * notification.
     */
    private fun title() = notifications.allNotifications.single().extras.getString(NotificationCompat.EXTRA_TITLE)

    @Test
    fun replySendsTheAnswerAndReplacesTheNotification() {
        val server = startStubServer()
        try {
            runBlocking { app.container.settingsStore.save(server.baseUrl, "oky_pat_sample") }
            waitFor { app.container.realtimeRepository.connectionState.value == ConnectionState.Connected }
            val manager = OkyNotificationManager(app)
            manager.sendRemoteAskingNotification("migrate db", "계속?", "t-ask", "ask-1", "inst-7")

            // A blank reply is ignored and the question stays as it was.
            reply("   ")
            assertEquals("migrate db", title())
            // The stand-in accepts the answer only for the open question's asking id and instance.
            reply("y")
            // Waits because the answer goes over the network before the title changes.
            waitFor { title() == "답장: y" }
            assertEquals("전송됨 · 주입 대기", notifications.allNotifications.single().extras.getString(NotificationCompat.EXTRA_TEXT))
            // The status line replaces the question on its high-importance channel without alerting again.
            assertTrue(notifications.allNotifications.single().flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)

            // Same tab and instance but an asking id the stub server has no open question for, so
            // the answer is refused.
            manager.sendRemoteAskingNotification("migrate db", "계속?", "t-ask", "ask-old", "inst-7")
            reply("n")
            waitFor { title() == "답장: n" }
            assertEquals("거부됨 (터미널 상태 변경)", notifications.allNotifications.single().extras.getString(NotificationCompat.EXTRA_TEXT))
        } finally {
            server.stop()
        }
    }
}
