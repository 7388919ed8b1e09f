package com.renbevik.mobile.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.api.DashboardDeviceCard
import com.renbevik.mobile.data.repository.RealtimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Derives a [WidgetSnapshot] from the repository flows, persists it, and asks Glance to
 * re-render.
 *
 * A connection/auth state change bypasses the throttle; otherwise dashboard bursts collapse
 * into one update per [MIN_INTERVAL_MS].
 */
object WidgetUpdater {

    private const val MIN_INTERVAL_MS = 3_000L

    @Volatile private var started = false
    @Volatile private var repo: RealtimeRepository? = null
    @Volatile private var lastPushMs = 0L
    /**
     * With these initial values, a first emission that is Connected or Unauthenticated counts as a
     * state change; a first emission that is neither still passes, because lastPushMs starts at
     * zero.
     */
    @Volatile private var lastAuthed = true
    @Volatile private var lastConnected = false

    /**
     * SupervisorJob keeps a failed refreshNow launch from cancelling the observer.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Starts the observer once; safe + idempotent. */
    fun start(context: Context, repository: RealtimeRepository) {
        // Set before the guard so later calls change which repository refreshNow reads; the
        // observer keeps collecting the first one.
        repo = repository
        if (started) return
        started = true
        val appCtx = context.applicationContext
        scope.launch {
            combine(repository.dashDeviceCards, repository.connectionState) { cards, conn -> cards to conn }
                .collect { (cards, conn) ->
                    val authed = conn !is ConnectionState.Unauthenticated
                    val connected = conn is ConnectionState.Connected
                    val stateChanged = authed != lastAuthed || connected != lastConnected
                    val now = System.currentTimeMillis()
                    // Dropped emissions are not replayed. With pushes at 0 ms, a card change at
                    // 1000 ms is skipped and shows only after a later emission at or past 3000 ms.
                    if (!stateChanged && (now - lastPushMs) < MIN_INTERVAL_MS) return@collect
                    push(appCtx, cards, authed, connected)
                }
        }
    }

    /** Re-push the current snapshot immediately; does nothing until [start] has supplied a repository. */
    fun refreshNow(context: Context) {
        val repository = repo ?: return
        val appCtx = context.applicationContext
        scope.launch {
            val conn = repository.connectionState.value
            val authed = conn !is ConnectionState.Unauthenticated
            val connected = conn is ConnectionState.Connected
            push(appCtx, repository.dashDeviceCards.value, authed, connected)
        }
    }

    private suspend fun push(appCtx: Context, cards: List<DashboardDeviceCard>, authed: Boolean, connected: Boolean) {
        // refreshNow also restarts the throttle window.
        lastPushMs = System.currentTimeMillis()
        lastAuthed = authed
        lastConnected = connected
        val snap = WidgetMapper.build(cards, connected, authed)
        WidgetSnapshotStore.save(appCtx, snap)
        try {
            OkyWidget().updateAll(appCtx)
        } catch (_: Throwable) {
            // The snapshot is already persisted; a failed re-render is ignored.
        }
    }
}
