/*
 * Immutable row model for one tab, holding display strings, identifiers and a closed flag, plus an
 * optional sort time.
 */
package com.renbevik.mobile.data.model

import com.renbevik.mobile.data.api.TabAsking
import com.renbevik.mobile.data.api.TabRemoteSession
import java.time.Instant

/**
 * Only the first eight properties must be passed. The six identifier and title strings after
 * sortTs default to empty strings.
 */
data class TabRow(
    val state: String,
    val connState: String,
    val desktopName: String,
    val timeDisplay: String,
    val cleanTitle: String,
    val repo: String,
    val tabId: String,
    val isClosed: Boolean,
    val sortTs: Instant? = null,
    val deviceId: String = "",
    val okyShortId: String = "",
    val deviceName: String = "",
    val baseTitle: String = "",
    val rawTitle: String = "",
    val desktopId: String = "",
    // Asking / remote-session metadata; nullable and defaulted.
    val asking: TabAsking? = null,
    val remoteSession: TabRemoteSession? = null,
)
