/*
 * One device's reported state, mapped by Gson from snake_case JSON keys, with its terminal tabs
 * and optional implementation status.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only deviceKey, appVersion, snapshotVersion and impl have defaults, so Kotlin callers must pass
 * the rest.
 */
data class DeviceStatus(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_key") val deviceKey: String = "",
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("app_version") val appVersion: String? = null,
    val online: Boolean,
    @SerializedName("last_seen_at") val lastSeenAt: String,
    @SerializedName("active_project") val activeProject: String,
    val terminals: List<TerminalTabStatus>,
    @SerializedName("snapshot_version") val snapshotVersion: Long = 0,
    val impl: ImplStatus? = null
)
