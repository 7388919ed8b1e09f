/*
 * Gson request body asking for a capture of one terminal tab, identified by device key, tab title
 * and tab id.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Origin and trigger default to mobile_manual and user_refresh, and trigger serializes under its
 * own property name.
 */
data class TerminalCaptureRequest(
    @SerializedName("device_key")
    val deviceKey: String,
    @SerializedName("tab_title")
    val tabTitle: String,
    @SerializedName("tab_id")
    val tabId: String,
    @SerializedName("request_origin")
    val requestOrigin: String = "mobile_manual",
    val trigger: String = "user_refresh"
)
