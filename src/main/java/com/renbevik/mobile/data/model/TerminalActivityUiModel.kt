/*
 * Bundles one tab's title, states and phase timestamps with the identity of its device and a
 * server clock offset into an immutable value for display code. The companion factory copies the
 * tab fields as they are and takes the device fields and offset from its caller.
 */
package com.renbevik.mobile.data.model

import java.time.Duration
import java.time.Instant

/**
 * Keeping serverNowOffset on each item lets currentElapsedText shift the local clock on its own,
 * with no extra argument.
 */
data class TerminalActivityUiModel(
    val deviceId: String,
    val deviceKey: String,
    val deviceName: String,
    val title: String,
    val project: String,
    val rawState: TerminalRawState,
    val effectiveState: EffectiveState,
    val workingSince: Instant?,
    val askingSince: Instant?,
    val staleSince: Instant?,
    val startedAt: Instant?,
    val finishedAt: Instant?,
    val serverNowOffset: Duration,
    val tail: String?,
) {
    companion object {
        /**
         * Title comes from tab.cleanTitle. Null timestamps on the tab stay null here.
         */
        fun from(
            tab: TerminalTab,
            deviceId: String,
            deviceKey: String,
            deviceName: String,
            serverNowOffset: Duration,
        ) = TerminalActivityUiModel(
            deviceId = deviceId,
            deviceKey = deviceKey,
            deviceName = deviceName,
            title = tab.cleanTitle,
            project = tab.project,
            rawState = tab.rawState,
            effectiveState = tab.effectiveState,
            workingSince = tab.workingSince,
            askingSince = tab.askingSince,
            staleSince = tab.staleSince,
            startedAt = tab.startedAt,
            finishedAt = tab.finishedAt,
            serverNowOffset = serverNowOffset,
            tail = tab.tail,
        )
    }
}
