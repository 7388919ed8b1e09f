/*
 * Gson-parsed reply to a terminal command, reporting its status or an error code and message.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * expiresAt stays an unparsed string; error fields default to null.
 */
data class TerminalCommandResponse(
    @SerializedName("command_id")
    val commandId: String = "",
    val status: String = "",
    @SerializedName("error_code")
    val errorCode: String? = null,
    @SerializedName("error_message")
    val errorMessage: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null
)
