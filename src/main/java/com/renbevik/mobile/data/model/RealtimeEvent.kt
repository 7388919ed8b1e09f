/*
 * Defines the closed set of realtime events consumed by reduce; the three state-changing ones
 * carry a generation so that events older than a Reset can be dropped.
 */
package com.renbevik.mobile.data.model

sealed interface RealtimeEvent {
    data class SnapshotLoaded(val state: DevicesState, val generation: Long) : RealtimeEvent
    data class TerminalAsking(val deviceId: String, val title: String, val project: String, val generation: Long) : RealtimeEvent
    data class TerminalDone(val deviceId: String, val title: String, val generation: Long) : RealtimeEvent
    data object SseActivity : RealtimeEvent
    data object Reset : RealtimeEvent
}
