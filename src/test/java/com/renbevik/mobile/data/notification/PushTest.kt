/*
 * Feeds data messages straight into the messaging service and checks the notifications it posts,
 * then points the app at a MockWebServer to check that device tokens are registered and that
 * pushes are held back once a screen is in the foreground.
 */
package com.renbevik.mobile.data.notification

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.renbevik.mobile.MainActivity
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.waitFor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<OkyApplication>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * setupService runs the service's creation before onMessageReceived is called directly.
     */
    private val service = Robolectric.setupService(OkyFirebaseMessagingService::class.java)

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("server").apply { data.forEach { addData(it.first, it.second) } }.build())

    /**
     * singleOrNull returns null when two notifications share a title, so each check also proves
     * the title is unique.
     */
    private fun titled(title: String) = notifications.allNotifications.singleOrNull { it.extras.getString(NotificationCompat.EXTRA_TITLE) == title }

    @Test
    fun showsPushesByEventSkipsThemWhileLiveAndRegistersTokens() {
        push("event" to "ops_alert", "title" to "디스크 90%", "message" to "/var 정리 필요")
        assertNotNull(titled("디스크 90%"))
        push("event" to "terminal.asking.edge", "tabId" to "t-ask", "title" to "migrate db", "question" to "계속?", "askingId" to "ask-1")
        // With tab and asking ids, the asking push gets one action carrying one remote input for
        // an inline reply.
        assertNotNull(titled("migrate db")!!.actions.single().remoteInputs.single())
        push("event" to "terminal.asking.edge")
        // Without a title the asking push falls back to a generic one.
        assertNotNull(titled("Claude 입력 대기 중"))
        push("event" to "terminal.all_done", "count" to "3", "summary" to "build api")
        // The summary names one terminal and counts the rest: 3 gives "build api 외 2개".
        assertEquals("build api 외 2개", titled("Oky 작업 완료 · 3개")!!.extras.getString(NotificationCompat.EXTRA_TEXT))
        push("event" to "terminal.all_done", "count" to "2")
        assertEquals("작업이 완료됐습니다", titled("Oky 작업 완료 · 2개")!!.extras.getString(NotificationCompat.EXTRA_TEXT))

        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // The query string is cut so paths match whatever parameters are added; the stream
            // endpoint answers 503 and other paths get an empty JSON object.
            override fun dispatch(request: RecordedRequest) = when (request.path?.substringBefore('?')) {
                "/api/v1/devices/status" -> MockResponse().setBody("""{"devices":[],"summary":{"online_count":0}}""")
                "/api/v1/repos", "/api/v1/feed/today" -> MockResponse().setBody("[]")
                "/api/v1/sse/repos" -> MockResponse().setResponseCode(503)
                else -> MockResponse().setBody("{}")
            }
        }
        server.start()
        try {
            runBlocking { app.container.settingsStore.save(server.url("/").toString(), "oky_pat_sample") }
            val tokens = mutableListOf<String>()
            // Drains queued requests, waiting 100 ms for each, and keeps the bodies posted to the
            // token path.
            fun takeTokens() {
                while (true) {
                    val request = server.takeRequest(100, TimeUnit.MILLISECONDS) ?: break
                    if (request.path == "/api/v1/devices/fcm-token") tokens += request.body.readUtf8()
                }
            }
            waitFor { takeTokens(); tokens.size == 1 }
            // After the settings save, the first registration carries a token starting with
            // stub-fcm-.
            assertTrue(tokens[0], tokens[0].contains("\"token\":\"stub-fcm-"))
            // A new token from the service is registered again with no further settings save.
            service.onNewToken("token-2")
            waitFor { takeTokens(); tokens.size == 2 }
            assertTrue(tokens[1], tokens[1].contains("\"token\":\"token-2\""))

            // Connected with no screen started (as when a push starts the app), pushes still show.
            waitFor { app.container.realtimeRepository.connectionState.value == ConnectionState.Connected }
            push("event" to "terminal.all_done", "count" to "1", "summary" to "background")
            // A count of 1 drops the count suffix from the title.
            assertEquals("background", titled("Oky 작업 완료")?.extras?.getString(NotificationCompat.EXTRA_TEXT))
            // In the foreground with the stream connected, only ops alerts still show.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            push("event" to "terminal.all_done", "count" to "1", "summary" to "again")
            assertEquals("background", titled("Oky 작업 완료")?.extras?.getString(NotificationCompat.EXTRA_TEXT))
            push("event" to "ops_alert", "title" to "백업 실패")
            assertNotNull(titled("백업 실패"))
        } finally {
            server.shutdown()
        }
    }
}
