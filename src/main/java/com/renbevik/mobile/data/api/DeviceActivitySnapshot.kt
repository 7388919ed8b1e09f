/*
 * Holds a device's counts of working, asking and terminal items and when they were captured,
 * decoded from snake_case JSON.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class DeviceActivitySnapshot(
    @SerializedName("working_count") val workingCount: Int = 0,
    @SerializedName("asking_count") val askingCount: Int = 0,
    @SerializedName("terminal_count") val terminalCount: Int = 0,
    @SerializedName("captured_at") val capturedAt: String = "",
)
