package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.api.OkyApi
import com.renbevik.mobile.data.model.RealtimeEvent
import com.renbevik.mobile.data.model.toDomain
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Returns once all four loads finish; repos and feed errors are swallowed so they never cancel the
 * others.
 */
suspend fun RealtimeRepository.refreshScope(api: OkyApi) = coroutineScope {
    // The device status snapshot is loaded and published as the current state.
    launch {
        try {
            // Read before the fetch, so a reset while it is out drops the stale snapshot.
            val gen = currentGeneration
            val s = api.devicesStatus()
            eventBus.emit(RealtimeEvent.SnapshotLoaded(s.toDomain(), gen))
            // A successful snapshot means the connection is live.
            _connectionState.value = ConnectionState.Connected
            lastEventAt = Instant.now()
        } catch (e: Exception) {
            _connectionState.value = ConnectionState.Offline
        }
    }
    launch {
        try {
            // Null clears the list; a failure keeps the old value.
            _repos.value = api.listRepos() ?: emptyList()
        } catch (e: Exception) {
        }
    }
    launch {
        try {
            _feed.value = api.todayFeed() ?: emptyList()
        } catch (e: Exception) {
        }
    }
    launch { refreshDashboard(api) }
}
