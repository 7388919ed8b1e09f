/*
 * Holds one device's reported session: identity, online status, active project, terminal tabs,
 * snapshot version and optional implementation status.
 */
package com.renbevik.mobile.data.model

import com.renbevik.mobile.data.api.ImplStatus
import java.time.Instant

data class DeviceSession(
    val deviceId: String,
    val deviceKey: String,
    val deviceName: String,
    val appVersion: String?,
    val online: Boolean,
    val lastSeenAt: Instant,
    val activeProject: String,
    val tabs: List<TerminalTab>,
    val snapshotVersion: Long = 0L,
    val impl: ImplStatus? = null,
) {
    /**
     * Falls back to deviceId when deviceName is empty or only whitespace.
     */
    val displayName: String
        get() = deviceName.ifBlank { deviceId }
}
