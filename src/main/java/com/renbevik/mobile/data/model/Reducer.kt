package com.renbevik.mobile.data.model

import com.renbevik.mobile.data.api.DeviceStatus
import com.renbevik.mobile.data.api.DevicesStatusResponse
import java.time.Duration
import java.time.Instant

/**
 * SnapshotLoaded replaces the whole state but leaves the envelope generation as it is; only Reset
 * advances it. Example: with the envelope at generation 3, an event stamped 2 is ignored, while
 * one stamped 3 or 4 is applied.
 */
fun reduce(envelope: StateEnvelope, event: RealtimeEvent): StateEnvelope {
    return when (event) {
        is RealtimeEvent.SnapshotLoaded -> {
            if (event.generation >= envelope.generation) {
                envelope.copy(state = event.state)
            } else envelope
        }
        is RealtimeEvent.TerminalAsking -> {
            if (event.generation >= envelope.generation) {
                envelope.copy(state = mergeAsking(envelope.state, event.deviceId, event.title))
            } else envelope
        }
        is RealtimeEvent.TerminalDone -> {
            if (event.generation >= envelope.generation) {
                envelope.copy(state = mergeDone(envelope.state, event.deviceId, event.title))
            } else envelope
        }
        is RealtimeEvent.SseActivity -> envelope
        is RealtimeEvent.Reset -> envelope.copy(generation = envelope.generation + 1)
    }
}

/**
 * Each tab whose cleanTitle equals the cleaned event title becomes Asking and Active, with
 * askingSince restarted at now. An unknown deviceId returns the state untouched.
 */
private fun mergeAsking(s: DevicesState, deviceId: String, title: String): DevicesState {
    val device = s.devicesById[deviceId] ?: return s
    val now = Instant.now()
    val newTabs = device.tabs.map { tab ->
        if (tab.cleanTitle == cleanTitle(title)) {
            tab.copy(
                rawState = TerminalRawState.Asking,
                effectiveState = EffectiveState.Active,
                workingSince = null,
                askingSince = now
            )
        } else tab
    }
    val newDevice = device.copy(tabs = newTabs)
    val newMap = s.devicesById + (deviceId to newDevice)
    return s.copy(devicesById = newMap, summary = recalcSummary(newMap))
}

/**
 * Unlike mergeAsking, this leaves effectiveState alone and keeps any existing finishedAt, so a
 * repeated done event does not move the finish time.
 */
private fun mergeDone(s: DevicesState, deviceId: String, title: String): DevicesState {
    val device = s.devicesById[deviceId] ?: return s
    val now = Instant.now()
    val newTabs = device.tabs.map { tab ->
        if (tab.cleanTitle == cleanTitle(title)) {
            tab.copy(
                rawState = TerminalRawState.Done,
                finishedAt = tab.finishedAt ?: now,
                workingSince = null,
                askingSince = null
            )
        } else tab
    }
    val newDevice = device.copy(tabs = newTabs)
    val newMap = s.devicesById + (deviceId to newDevice)
    return s.copy(devicesById = newMap, summary = recalcSummary(newMap))
}

/**
 * Active counts only Active tabs in Working, Asking or Compacting, asking counts a subset of
 * those, and the total counts every tab. Example: Active Working, Active Done and Stale tabs give
 * active 1, asking 0, total 3 and hasStale true.
 */
private fun recalcSummary(devices: Map<String, DeviceSession>): Summary {
    val onlineDevices = devices.values.count { it.online }
    var activeTabs = 0
    var askingTabs = 0
    var allTabs = 0
    var anyStale = false
    for (d in devices.values) {
        for (t in d.tabs) {
            allTabs++
            when (t.effectiveState) {
                EffectiveState.Active -> {
                    if (t.rawState == TerminalRawState.Working || t.rawState == TerminalRawState.Asking || t.rawState == TerminalRawState.Compacting) {
                        activeTabs++
                        if (t.rawState == TerminalRawState.Asking) askingTabs++
                    }
                }
                EffectiveState.Stale -> anyStale = true
                EffectiveState.Offline -> {}
            }
        }
    }
    return Summary(onlineDevices, activeTabs, askingTabs, allTabs, anyStale)
}

// Strips leading braille spinner characters and the '✳' marker, then trims.
private fun cleanTitle(title: String): String {
    var i = 0
    while (i < title.length) {
        val c = title[i]
        // The range is the Unicode braille block, and the scan stops at the first other character:
        // "⠋✳ build" becomes "build", but "⠋ ✳ build" becomes "✳ build".
        if (c !in '⠀'..'⣿' && c != '✳') break
        i++
    }
    return title.substring(i).trim()
}

fun DevicesStatusResponse.toDomain(
    clientNow: Instant = Instant.now()
): DevicesState {
    val offset = fixedSkewFromServer(clientNow)
    val devices = this.devices.associate { it.deviceId to it.toDomainEntry(clientNow) }
    // The server summary is used as is unless its active, asking and online counts are all zero or
    // below; in that case it is recomputed from the parsed tabs.
    val s = if (summary.activeCount <= 0 && summary.askingCount <= 0 && summary.onlineCount <= 0) {
        recalcSummary(devices)
    } else {
        Summary(
            onlineCount = summary.onlineCount,
            activeCount = summary.activeCount,
            askingCount = summary.askingCount,
            totalCount = summary.totalCount,
            hasStale = summary.hasStale
        )
    }
    return DevicesState(devices, s, offset, clientNow)
}

/**
 * The result is positive when the server clock is ahead of clientNow. An unparsable
 * serverReceivedAt is skipped.
 */
private fun DevicesStatusResponse.fixedSkewFromServer(clientNow: Instant): Duration {
    // The first terminal with a parsable serverReceivedAt gives us a reference point.
    // Otherwise use zero.
    for (d in devices) {
        for (t in d.terminals) {
            if (t.serverReceivedAt != null) {
                try {
                    val serverTime = Instant.parse(t.serverReceivedAt)
                    return Duration.between(clientNow, serverTime)
                } catch (_: Exception) {}
            }
        }
    }
    return Duration.ZERO
}

private fun DeviceStatus.toDomainEntry(
    clientNow: Instant
): DeviceSession {
    // Unparsable timestamps fall back instead of throwing: lastSeenAt and updatedAt fall back to
    // clientNow, serverReceivedAt to the parsed updatedAt, and startedAt and finishedAt to null.
    val devLast = try { Instant.parse(lastSeenAt) } catch (_: Exception) { clientNow }
    val tabs = terminals.map { t ->
        val tUpdated = try { Instant.parse(t.updatedAt) } catch (_: Exception) { clientNow }
        val tServerRcv = try { t.serverReceivedAt?.let { Instant.parse(it) } ?: tUpdated } catch (_: Exception) { tUpdated }
        val tStart = try { t.startedAt?.let { Instant.parse(it) } } catch (_: Exception) { null }
        val tFinish = try { t.finishedAt?.let { Instant.parse(it) } } catch (_: Exception) { null }
        val rawState = TerminalRawState.from(t.state)
        // Order matters. An offline device wins first. Then Done and Idle tabs are Active whatever
        // the server says. Next comes the server's effectiveState, with unknown strings read as
        // Active. Last, non-Asking tabs turn Stale after 15 minutes without an update. Example: a
        // Working tab updated 20 minutes before clientNow, with no server state, becomes Stale,
        // and staleSince is set to its server receive time.
        val computedEffective = when {
            !online -> EffectiveState.Offline
            rawState == TerminalRawState.Done || rawState == TerminalRawState.Idle -> EffectiveState.Active
            t.effectiveState != null -> when (t.effectiveState) {
                "active" -> EffectiveState.Active
                "stale" -> EffectiveState.Stale
                "offline" -> EffectiveState.Offline
                else -> EffectiveState.Active
            }
            else -> {
                val elapsedSinceUpdate = Duration.between(tUpdated, clientNow)
                when (rawState) {
                    TerminalRawState.Asking -> EffectiveState.Active
                    else -> {
                        if (elapsedSinceUpdate.toMinutes() >= 15) EffectiveState.Stale else EffectiveState.Active
                    }
                }
            }
        }
        // The since-times use startedAt when present, else updatedAt. A Compacting tab gets
        // workingSince only while Active.
        TerminalTab(
            title = t.title,
            displayTitle = t.displayTitle,
            project = t.project,
            rawState = rawState,
            effectiveState = computedEffective,
            tail = t.tail,
            updatedAt = tUpdated,
            serverReceivedAt = tServerRcv,
            startedAt = tStart,
            finishedAt = tFinish,
            workingSince = if (rawState == TerminalRawState.Working || (rawState == TerminalRawState.Compacting && computedEffective == EffectiveState.Active))
                tStart ?: tUpdated else null,
            askingSince = if (rawState == TerminalRawState.Asking) tStart ?: tUpdated else null,
            staleSince = if (computedEffective == EffectiveState.Stale) tServerRcv else null
        )
    }
    // A blank deviceKey falls back to deviceId.
    return DeviceSession(
        deviceId = this.deviceId,
        deviceKey = this.deviceKey.ifBlank { this.deviceId },
        deviceName = this.deviceName,
        appVersion = this.appVersion,
        online = this.online,
        lastSeenAt = devLast,
        activeProject = this.activeProject,
        tabs = tabs,
        snapshotVersion = this.snapshotVersion,
        impl = this.impl
    )
}
