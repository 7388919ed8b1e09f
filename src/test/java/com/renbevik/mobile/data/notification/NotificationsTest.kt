/*
 * Drives the app against the stub server and reads posted notifications through Robolectric's
 * shadow manager. After a test notification is checked, terminal states are changed on the server
 * to check that the asking notification waits for a quiet period and that the all-done
 * notification follows only once every terminal has finished.
 */
package com.renbevik.mobile.data.notification

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renbevik.mobile.MainActivity
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.setTab
import com.renbevik.mobile.startStubServer
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitFor
import com.renbevik.mobile.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = startStubServer()
    private val manager: NotificationManager get() = compose.activity.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    @After
    fun stopServer() = server.stop()

    private fun titles() = notifications.allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) }

    @Test
    fun testNotificationThenAskingAndAllDoneAfterQuietPeriod() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("설정")
        compose.tap("테스트 알림")
        val test = notifications.allNotifications.single()
        assertEquals(
            listOf("• Oky · Implement TODO inline add", "• cellbox-editor · Fix desktop dots navigator"),
            test.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() },
        )
        // Clears the test notification so titles() starts empty for the timing checks.
        manager.cancelAll()
        compose.tap("홈")
        compose.waitForText("WORKING")
        Thread.sleep(1_500) // the SSE stream connects beside the first poll

        // Work stops with one terminal asking: after 10 quiet seconds, the asking notification.
        server.setTab("t-build", "done")
        // Eight seconds is inside the ten-second quiet period, so nothing is posted yet.
        Thread.sleep(8_000)
        assertEquals(emptyList<String>(), titles())
        waitFor(12_000) { titles() == listOf("Claude 입력 대기 중") }
        manager.cancelAll()

        // Work resumes within the 10 s: nothing. Then everything finishes: all done.
        server.setTab("t-build", "working")
        Thread.sleep(2_000)
        server.setTab("t-ask", "done")
        server.setTab("t-build", "done")
        Thread.sleep(3_000)
        // Working again three seconds after everything was done restarts the wait; nine more
        // seconds of work post nothing.
        server.setTab("t-build", "working")
        Thread.sleep(9_000)
        assertEquals(emptyList<String>(), titles())
        server.setTab("t-build", "done")
        // Fifteen seconds covers the quiet period after the final done.
        waitFor(15_000) { titles().isNotEmpty() }
        // It lists the two that worked in this run, not write docs, done before it.
        val done = notifications.allNotifications.single()
        // single() also proves exactly one notification was posted.
        assertEquals("Oky 작업 완료 · 2개", done.extras.getString(NotificationCompat.EXTRA_TITLE))
    }
}
