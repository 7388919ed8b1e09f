/*
 * Gson-parsed result of one terminal tab capture, carrying either captured content or an error
 * alongside status, origin, run and phase details, with every timestamp kept as a raw string.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * content, error, completedAt and capturedAt are nullable, so a result may hold neither output nor
 * error, and status is an open string.
 */
data class TerminalCaptureResponse(
    val id: Long,
    @SerializedName("device_key")
    val deviceKey: String,
    @SerializedName("tab_title")
    val tabTitle: String,
    val status: String,
    val content: String?,
    val error: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("completed_at")
    val completedAt: String?,
    @SerializedName("request_origin")
    val requestOrigin: String = "mobile_manual",
    val trigger: String = "user_refresh",
    @SerializedName("switch_policy")
    val switchPolicy: String = "allow",
    @SerializedName("captured_at")
    val capturedAt: String? = null,
    @SerializedName("run_id")
    val runId: String = "",
    val phase: String = "manual"
)
