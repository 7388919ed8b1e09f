/*
 * Aggregates device sessions keyed by ID with a summary, the server clock offset and the last
 * update time.
 */
package com.renbevik.mobile.data.model

import java.time.Duration
import java.time.Instant

data class DevicesState(
    val devicesById: Map<String, DeviceSession> = emptyMap(),
    val summary: Summary = Summary(),
    val serverNowOffset: Duration = Duration.ZERO,
    val lastUpdatedAt: Instant? = null,
) {
    /**
     * Builds a new list on every read, in the map's iteration order.
     */
    val sessions: List<DeviceSession>
        get() = devicesById.values.toList()

    companion object {
        val EMPTY = DevicesState()
    }
}
