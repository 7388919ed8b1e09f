/*
 * Registers a device's FCM push token; the platform defaults to "android".
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class FcmTokenRequest(
    @SerializedName("device_id") val deviceId: String,
    val token: String,
    val platform: String = "android"
)
