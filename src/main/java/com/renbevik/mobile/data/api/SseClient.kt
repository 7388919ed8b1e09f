package com.renbevik.mobile.data.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-based SSE client.
 * Connects to GET /api/v1/sse/repos with Bearer auth.
 */
class SseClient(baseUrl: String, private val pat: String) {

    private val url = baseUrl.trimEnd('/') + "/api/v1/sse/repos"
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS)  // no timeout — long-lived stream
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Connects to the SSE stream and calls [onEvent] for each event: (type, data, id).
     * Suspends until the stream ends or the caller is cancelled.
     * Calls [onActivity] for every line read and [onEventId] with each parsed event id.
     * Sends `Last-Event-ID` header when [lastEventId] > 0 so the server replays missed events.
     * Throws [IOException] if the server responds with an error status.
     */
    suspend fun connect(
        lastEventId: Long = 0,
        onActivity: () -> Unit,
        onEventId: (Long) -> Unit,
        onEvent: (type: String, data: String, id: Long) -> Unit
    ) = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $pat")
            .addHeader("Accept", "text/event-stream")
            .addHeader("Cache-Control", "no-cache")
        if (lastEventId > 0) {
            requestBuilder.addHeader("Last-Event-ID", lastEventId.toString())
        }

        val call = client.newCall(requestBuilder.build())
        val response = call.execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("${response.code}")
        }

        val src = response.body?.source() ?: run {
            response.close()
            return@withContext
        }

        var eventType = ""
        var eventData = ""
        var eventId = 0L
        // Cancelling the caller cancels the call, so a read that waits for the next line ends at once.
        val closer = launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { call.cancel() } }

        try {
            while (!src.exhausted()) {
                val line = src.readUtf8Line() ?: break
                onActivity()
                when {
                    line.startsWith(":") -> { /* heartbeat comment */ }
                    line.startsWith("id:") -> {
                        val id = line.removePrefix("id:").trim().toLongOrNull()
                        if (id != null) { eventId = id; onEventId(id) }
                    }
                    line.startsWith("event:") -> eventType = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> eventData = line.removePrefix("data:").trim()
                    line.isEmpty() -> {
                        if (eventData.isNotEmpty()) {
                            onEvent(eventType.ifEmpty { "message" }, eventData, eventId)
                        }
                        eventType = ""
                        eventData = ""
                        // eventId is kept across events
                    }
                }
            }
        } finally {
            closer.cancel()
            src.close()
            response.close()
        }
    }
}
