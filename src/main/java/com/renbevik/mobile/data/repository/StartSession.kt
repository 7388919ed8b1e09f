package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.api.RetrofitClient
import com.renbevik.mobile.data.repository.RealtimeRepository.SessionResult
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Resuelve el token de sesión y arranca el watcher del endpoint + el reader SSE. */
suspend fun RealtimeRepository.startSession(pair: Pair<String, String>) {
        val (baseUrl, pat) = pair
        // A blank URL or PAT returns before any previous SSE job is cancelled or Reset is emitted.
        if (baseUrl.isBlank() || pat.isBlank()) {
            _connectionState.value = ConnectionState.Unauthenticated
            return
        }

        // Fresh-start: stop any previous SSE job and reset event state before touching the network.
        currentBaseUrl = baseUrl
        currentPat = pat
        sseJobRef?.cancel()
        sseJobRef = null
        _connectionState.value = ConnectionState.Reconnecting(0)
        eventBus.emit(com.renbevik.mobile.data.model.RealtimeEvent.Reset)

        // Resolver sessionToken via exchangeSession si es PAT, o usar el token directamente
        val sessionToken = if (pat.startsWith("goky_dev_")) {
            // Retry loop: a transient exchange failure must NOT mark the app Unauthenticated.
            // Retry with backoff forever; only AuthFailed means the credentials are bad.
            var attempt = 0
            var resolvedToken: String? = null
            while (resolvedToken == null) {
                when (val r = exchangeSession(baseUrl, pat)) {
                    is SessionResult.Ok -> resolvedToken = r.token
                    SessionResult.AuthFailed -> {
                        _connectionState.value = ConnectionState.Unauthenticated
                        return
                    }
                    SessionResult.Transient -> {
                        // The state shows the attempt number before each wait, starting at 0.
                        _connectionState.value = ConnectionState.Reconnecting(attempt)
                        // Backoff doubles per attempt and stops growing at attempt 4: 0→1000,
                        // 1→2000, 2→4000, 3→8000, 4 or more→16000 ms.
                        val delayMs = minOf(1_000L * (1L shl minOf(attempt, 4)), 30_000L)
                        // Full jitter: waits a random time in [0, bound). maxOf keeps the bound at
                        // least 1000, so nextLong always gets a positive bound.
                        delay(Random.nextLong(maxOf(delayMs, 1_000L)))
                        // Capping the attempt at 5 keeps the counter bounded; the shift already
                        // stops at 4.
                        attempt = minOf(attempt + 1, 5)
                    }
                }
            }
            resolvedToken
        } else pat // Si no es PAT, usarlo directamente como token de sesión

        currentSessionToken = sessionToken

        val api = RetrofitClient.create(baseUrl, sessionToken)
        currentApi = api

        // Observe endpoint reachability and flip the connection state on each change.
        // Online → clear Reconnecting. Offline → show Reconnecting.
        // CancellationException is rethrown so the collect loop can be cancelled.
        externalScope.launch {
            try {
                endpointWatcher(api).collect { online ->
                    val current = _connectionState.value
                    if (online) {
                        // Only Reconnecting is lifted to Connected; Unauthenticated stays as it is
                        // when the endpoint comes back.
                        if (current is ConnectionState.Reconnecting) {
                            _connectionState.value = ConnectionState.Connected
                        }
                    } else {
                        // Not reachable → Reconnecting (disconnected). Never downgrade a
                        // terminal Unauthenticated (bad PAT), so only flip from non-terminal.
                        if (current !is ConnectionState.Unauthenticated &&
                            current !is ConnectionState.Reconnecting) {
                            _connectionState.value = ConnectionState.Reconnecting(0)
                        }
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e // preserve structured concurrency so observe.cancel() actually unwinds
            }
        }

        // startSession suspends here until both children end. The SSE loop only leaves on
        // cancellation, and a failure in either child cancels the other.
        coroutineScope {
            launch { trackIdleForNotification() }
            // Launch SSE reader with exponential-backoff reconnect loop
            launch {
                var devicesAttempt = 0   // counter-based, NO reset-to-zero
                var tabsAttempt = 0      // separate counter for the tabs stream
                // Wall-clock time SSE was last known dead.
                var lastDeadTs = 0L
                while (true) {
                    if (!currentCoroutineContext().isActive) break
                    try {
                        eventBus.emit(com.renbevik.mobile.data.model.RealtimeEvent.SseAlive)
                        // An SSE reconnect proves connectivity restored → toggle the
                        // top banner back to Connected instantly.
                        _connectionState.value = ConnectionState.Connected
                        // dual-channel SSE: reader únic amb merge per id
                        dualSseReaderHandler(
                            baseUrl = baseUrl,
                            pat = pat,
                            sessionToken = sessionToken,
                            wasColdStart = wasColdStart,
                            lastDeadTs = lastDeadTs
                        )
                        emit("SSE_PHASE stream ended cleanly for baseUrl=$baseUrl")
                        // Stream ended cleanly — not an error — reset backoff and keep reconnecting.
                        devicesAttempt = 0
                        tabsAttempt = 0
                        // SSE has been dead; the next cold start should do a snapshot resync.
                        wasColdStart = true
                        lastDeadTs = System.currentTimeMillis()
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e // propaga cancel·lació
                    } catch (e: okhttp3.internal.http2.StreamResetException) {
                        // CANCEL from server
                        android.util.Log.v("OkyRealtime", "SSE reader StreamReset (server cancel): ${e.message}")
                        // A server cancel waits a fixed 5 s on top of the backoff below. The
                        // counters are not reset, so the wait keeps growing.
                        delay(5000L)
                        wasColdStart = true
                        lastDeadTs = System.currentTimeMillis()
                    } catch (e: okhttp3.internal.http2.ConnectionShutdownException) {
                        // Socket drained by server — will reconnect with fresh socket
                        android.util.Log.v("OkyRealtime", "SSE reader ConnectionShutdown (keep-alive drain): ${e.message}")
                        // A keep-alive drain resets both counters, so the next wait uses attempt
                        // 0.
                        devicesAttempt = 0
                        tabsAttempt = 0
                        // Socket was drained — next cold start must resync.
                        wasColdStart = true
                        lastDeadTs = System.currentTimeMillis()
                    } catch (e: Exception) {
                        android.util.Log.w("OkyRealtime", "SSE reader error: ${e.message}")
                        // Keep Reconnecting so the remote status banner is visible during reconnect
                        run {
                            val current = _connectionState.value
                            if (current !is ConnectionState.Unauthenticated) {
                                _connectionState.value = ConnectionState.Reconnecting(0)
                            }
                        }
                        // If SSE was alive and is now dead, record lastDeadTs and do a one-shot state resync.
                        val now = System.currentTimeMillis()
                        // lastDeadTs moves only on an alive-to-dead transition. Clearing
                        // lastAliveMs stops repeated errors from pushing it forward.
                        synchronized(aliveLock) {
                            if (lastAliveMs > 0L) {
                                lastDeadTs = now
                                lastAliveMs = 0L
                            }
                        }
                        wasColdStart = true
                        // The resync runs alongside the backoff wait as a child of the scope. A
                        // failed getState is dropped, and the loop keeps retrying.
                        launch {
                            try {
                                // [currentApi] carries the session token.
                                val resp = currentApi!!.getState()
                                val resState = resp.toDevicesState()
                                // An empty deviceOrder in the response keeps the order that
                                // toDevicesState produced.
                                val resolvedState = if (resp.deviceOrder.isNotEmpty()) {
                                    resState.copy(deviceOrder = resp.deviceOrder)
                                } else resState
                                prefStorage?.saveDevicesState(resolvedState)
                                _connectionState.value = ConnectionState.Connected
                                eventBus.emit(com.renbevik.mobile.data.model.RealtimeEvent.Resync)
                            } catch (_: Exception) { /* igual que any error de getState */ }
                        }
                        // Single emit, after cleanup.
                        emit("SSE_PHASE error baseUrl=$baseUrl err=${e.message}")
                    }
                    // backoff exponencial
                    waitForBackoff(devicesAttempt);                                     devicesAttempt = minOf(devicesAttempt + 1, 5)
                    // tabsAttempt stops at 3, while devicesAttempt stops at 5.
                    if (tabsAttempt < 3) tabsAttempt++ // cap: tabs stream is secondary
                }
            }
        }
}
