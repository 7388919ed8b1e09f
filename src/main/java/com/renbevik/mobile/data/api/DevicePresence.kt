/*
 * Describes a device's connection state, disconnect reason, last heartbeat time and session id.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * With no arguments, state is disconnected and the other fields are empty.
 */
data class DevicePresence(
    val state: String = "disconnected",
    @SerializedName("disconnect_reason") val disconnectReason: String = "",
    @SerializedName("last_heartbeat_at") val lastHeartbeatAt: String = "",
    @SerializedName("session_id") val sessionId: String = "",
)
