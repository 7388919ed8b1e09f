package com.renbevik.mobile.data.repository

import androidx.test.core.app.ApplicationProvider
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.waitFor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Its own class, so no repository of another test polls the same server (one JVM per class).
@RunWith(RobolectricTestRunner::class)
class SseSequenceGapTest {
    private val container = ApplicationProvider.getApplicationContext<OkyApplication>().container

    @Test
    fun sequenceGapResetsAndRefetchesDevices() {
        val statusRequests = AtomicInteger()
        val mock = MockWebServer()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
                "/api/v1/devices/status" -> when (statusRequests.incrementAndGet()) {
                    1 -> MockResponse().setBody("""{"devices":[],"summary":{"online_count":0}}""")
                    // Fetched after the first gap and still on its way at the second: stale when it lands.
                    2 -> MockResponse().setHeadersDelay(3, TimeUnit.SECONDS).setBody(
                        """{"devices":[{"device_id":"stale","device_key":"","device_name":"stale","online":true,""" +
                            """"last_seen_at":"2026-03-01T12:00:00Z","active_project":"","terminals":[]}],"summary":{"online_count":1}}""",
                    )
                    else -> MockResponse().setResponseCode(503)
                }
                "/api/v1/sse/repos" -> if (request.getHeader("Last-Event-ID") == null) {
                    // Events 1 and 2 come at once, 5 and 6 two seconds later, 9 two seconds after that.
                    val events = listOf(1, 2, 5, 6, 9).joinToString("") { "id: $it\nevent: ping\ndata: {\"seq\":$it}\n\n" }
                    MockResponse().setHeader("Content-Type", "text/event-stream")
                        .setBody(events)
                        .throttleBody(events.length / 5 * 2L, 2, TimeUnit.SECONDS)
                } else MockResponse().setResponseCode(503)
                "/api/v1/repos", "/api/v1/feed/today" -> MockResponse().setBody("[]")
                else -> MockResponse().setBody("{}")
            }
        }
        mock.start()
        try {
            runBlocking { container.settingsStore.save(mock.url("/").toString(), "oky_pat_sample") }
            waitFor { statusRequests.get() >= 1 }
            Thread.sleep(1_000)
            assertEquals("seq 1 then 2 is no gap", 1, statusRequests.get())
            // With nothing active the next poll is 15 s away: the gap at seq 5 asks for it now.
            waitFor(4_000) { statusRequests.get() >= 2 }
            // The gap at seq 9 resets again while that fetch is out: its snapshot is dropped.
            waitFor(6_000) { statusRequests.get() >= 3 }
            Thread.sleep(500)
            assertFalse(container.realtimeRepository.devicesState.value.devicesById.containsKey("stale"))
        } finally {
            mock.shutdown()
        }
    }
}
