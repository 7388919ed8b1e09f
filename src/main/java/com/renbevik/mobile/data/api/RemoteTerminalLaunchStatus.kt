/*
 * Gson-mapped status model with eight string fields, seven of them renamed from snake_case JSON
 * keys.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string rather than null, so callers test emptiness instead of
 * nullness.
 */
data class RemoteTerminalLaunchStatus(
    @SerializedName("command_id")
    val commandId: String = "",
    @SerializedName("target_device_key")
    val targetDeviceKey: String = "",
    @SerializedName("repo_key")
    val repoKey: String = "",
    val status: String = "",
    @SerializedName("tab_id")
    val tabId: String = "",
    @SerializedName("session_url")
    val sessionUrl: String = "",
    @SerializedName("error_code")
    val errorCode: String = "",
    @SerializedName("error_message")
    val errorMessage: String = ""
)
