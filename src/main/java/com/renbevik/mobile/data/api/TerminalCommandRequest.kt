/*
 * Gson request body that sends one command to a terminal, by default as submitted text.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Optional ids default to empty strings, not null, so they serialize as empty values.
 */
data class TerminalCommandRequest(
    @SerializedName("command_id")
    val commandId: String,
    @SerializedName("terminal_instance_id")
    val terminalInstanceId: String = "",
    @SerializedName("asking_id")
    val askingId: String = "",
    val kind: String = "text",
    val text: String = "",
    val submit: Boolean = true,
    @SerializedName("device_id")
    val deviceId: String = ""
)
