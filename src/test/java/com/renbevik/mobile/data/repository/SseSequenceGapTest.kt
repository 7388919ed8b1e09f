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
                "/api/v1/devices/status" -> {
                    statusRequests.incrementAndGet()
                    MockResponse().setBody("""{"devices":[],"summary":{"online_count":0}}""")
                }
                "/api/v1/sse/repos" -> if (request.getHeader("Last-Event-ID") == null) {
                    // Events 1 and 2 come at once, event 5 two seconds later.
                    val inOrder = "id: 1\nevent: ping\ndata: {\"seq\":1}\n\nid: 2\nevent: ping\ndata: {\"seq\":2}\n\n"
                    MockResponse().setHeader("Content-Type", "text/event-stream")
                        .setBody(inOrder + "id: 5\nevent: ping\ndata: {\"seq\":5}\n\n")
                        .throttleBody(inOrder.length.toLong(), 2, TimeUnit.SECONDS)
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
        } finally {
            mock.shutdown()
        }
    }
}
