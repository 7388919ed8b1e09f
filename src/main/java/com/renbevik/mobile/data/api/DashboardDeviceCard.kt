package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Per-device status card for the dashboard.
 */
data class DashboardDeviceCard(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("oky_short_id") val okyShortId: String,
    @SerializedName("desktop_name") val desktopName: String?,
    @SerializedName("desktop_order") val desktopOrder: List<String>?,
    @SerializedName("active_project") val activeProject: String,
    @SerializedName("is_online") val isOnline: Boolean,
    @SerializedName("conn_state") val connState: String,
    @SerializedName("last_seen_display") val lastSeenDisplay: String,
    @SerializedName("working_count") val workingCount: Int,
    @SerializedName("asking_count") val askingCount: Int,
    @SerializedName("tab_count") val tabCount: Int,
    @SerializedName("focus_state") val focusState: String,
    @SerializedName("runtime_display") val runtimeDisplay: String,
    val presence: DevicePresence? = null,
    val current: DeviceActivitySnapshot? = null,
    @SerializedName("last_known") val lastKnown: DeviceActivitySnapshot? = null,
    val tabs: List<DashboardTabSummary>?,
    val repos: List<DeviceRepoInfo>? = null,
)
