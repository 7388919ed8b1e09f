/*
 * Gson maps the snake_case keys here; a missing key can still leave a non-null field null.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("trust_level") val trustLevel: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("device_name") val deviceName: String
)
