/*
 * Processes one server-sent event, given as its raw payload and type name, against a
 * RealtimeRepository. It first compares the event's "seq" with the repository's lastSeq to detect
 * skipped events, then branches on the type to emit RealtimeEvent values on the event bus and
 * signal the repository's refresh triggers. lastSeq is shared state, so the gap check only holds
 * if events are handled in arrival order.
 */
package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.model.RealtimeEvent

internal class SseEventHandler(
    private val repository: RealtimeRepository,
    private val data: String,
    private val type: String,
) {
    suspend fun handle() {
        // Read before any suspending emit, so terminal events carry the generation that was
        // current when this event arrived.
        val gen = repository.currentGeneration
        val seq = repository.extractJsonLong(data, "seq")
        // A non-positive seq leaves lastSeq unchanged and skips the gap check.
        if (seq > 0) {
            val prev = repository.lastSeq
            repository.lastSeq = seq
            // A gap in sequence numbers means events were missed: reset and refresh everything
            if (prev > 0 && seq > prev + 1) {
                // For example, prev 5 and seq 7 counts as a gap, while seq 6 does not. A prev of 0
                // never counts, so the first event after a "reset" starts fresh.
                repository.eventBus.emit(RealtimeEvent.Reset)
                // trySend never suspends, so a request sent to a full trigger channel is dropped
                // rather than waited on.
                repository.devicesStatusRefreshTrigger.trySend(Unit)
                repository.dashboardRefreshTrigger.trySend(Unit)
            }
        }

        when (type) {
            "terminal.asking" -> {
                val d = repository.parseTerminalEvent(data)
                if (d != null) repository.eventBus.emit(RealtimeEvent.TerminalAsking(d.first, d.second, d.third, gen))
                repository.dashboardRefreshTrigger.trySend(Unit)
            }
            "terminal.done" -> {
                val d = repository.parseTerminalEvent(data)
                if (d != null) repository.eventBus.emit(RealtimeEvent.TerminalDone(d.first, d.second, gen))
                repository.dashboardRefreshTrigger.trySend(Unit)
            }
            "terminal.asking.edge" -> {
                val d = repository.parseTerminalEvent(data)
                // The edge variant emits the same TerminalAsking as "terminal.asking".
                if (d != null) repository.eventBus.emit(RealtimeEvent.TerminalAsking(d.first, d.second, d.third, gen))
                repository.dashboardRefreshTrigger.trySend(Unit)
            }
            "terminal.state.changed" -> {
                val deviceId = repository.extractJsonString(data, "device_id") ?: ""
                val snapshotVersion = repository.extractJsonLong(data, "snapshot_version")
                // An unknown device yields -1, so any non-negative version refreshes. A stored
                // version of 4 refreshes on 5 but not on 4.
                val currentVer = repository.devicesState.value.devicesById[deviceId]?.snapshotVersion ?: -1L
                if (snapshotVersion > currentVer) {
                    repository.devicesStatusRefreshTrigger.trySend(Unit)
                }
                repository.dashboardRefreshTrigger.trySend(Unit)
                repository.eventBus.emit(RealtimeEvent.SseActivity)
            }
            "reset" -> {
                // Zeroing lastSeq keeps the next numbered event from being taken as a gap.
                repository.lastSeq = 0
                repository.eventBus.emit(RealtimeEvent.Reset)
            }
            "device.presence.changed",
            "computer.presence.changed" -> {
                repository.devicesStatusRefreshTrigger.trySend(Unit)
                repository.dashboardRefreshTrigger.trySend(Unit)
                repository.eventBus.emit(RealtimeEvent.SseActivity)
            }
            "terminal.all_done" -> {
                repository.devicesStatusRefreshTrigger.trySend(Unit)
                repository.dashboardRefreshTrigger.trySend(Unit)
                repository.eventBus.emit(RealtimeEvent.SseActivity)
            }
            "dashboard.updated" -> {
                repository.devicesStatusRefreshTrigger.trySend(Unit)
                repository.dashboardRefreshTrigger.trySend(Unit)
                repository.eventBus.emit(RealtimeEvent.SseActivity)
            }
            // Unknown event types still count as stream activity
            else -> repository.eventBus.emit(RealtimeEvent.SseActivity)
        }
    }
}
