/*
 * Holds one computer decoded from JSON, where Gson maps snake_case keys like device_id onto the
 * camelCase properties.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class Computer(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    val alias: String = "",
    val tag: String = "",
    @SerializedName("last_seen_at") val lastSeenAt: String = "",
    @SerializedName("is_online") val isOnline: Boolean = false,
)
