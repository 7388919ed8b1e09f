/*
 * Gson-mapped reply model that renames snake_case keys; errorCode and expiresAt default to null
 * when absent.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class RemoteTerminalCreateResponse(
    @SerializedName("command_id")
    val commandId: String = "",
    val status: String = "",
    @SerializedName("error_code")
    val errorCode: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null
)
