package com.renbevik.mobile.data.model

import com.renbevik.mobile.data.api.DeviceRepoInfo

/**
 * A computer with its connection state, counts, desktops and repositories.
 */
data class ComputerGroup(
    val deviceId: String,
    val deviceName: String,
    val okyShortId: String,
    val tag: String = "",
    val alias: String = "",
    val connState: String,
    val isOnline: Boolean,
    val lastSeenDisplay: String,
    val workingCount: Int,
    val askingCount: Int,
    val presenceState: String = if (isOnline) "connected" else "disconnected",
    val disconnectReason: String = "",
    val lastHeartbeatAt: String = "",
    val agentSessionId: String = "",
    val lastKnownWorkingCount: Int = 0,
    val lastKnownAskingCount: Int = 0,
    val lastKnownTerminalCount: Int = 0,
    val lastKnownCapturedAt: String = "",
    val desktops: List<DesktopGroup>,
    val desktopOrder: List<String>,
    val focusedDesktop: String?,
    val runtimeDisplay: String = "",
    val repos: List<DeviceRepoInfo> = emptyList(),
)
