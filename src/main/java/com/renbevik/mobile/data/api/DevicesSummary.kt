/*
 * Aggregate counts over devices and terminals, read by Gson from snake_case JSON keys.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only onlineCount lacks a default, so Kotlin callers must always supply it.
 */
data class DevicesSummary(
    @SerializedName("online_count") val onlineCount: Int,
    @SerializedName("active_count") val activeCount: Int = 0,
    @SerializedName("asking_count") val askingCount: Int = 0,
    @SerializedName("total_count") val totalCount: Int = 0,
    @SerializedName("has_stale") val hasStale: Boolean = false,
    @SerializedName("working_terminals") val workingTerminals: Int = 0,
    @SerializedName("total_terminals") val totalTerminals: Int = 0
)
