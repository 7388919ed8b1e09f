package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

// Remote terminal DTOs

data class RemoteTerminalCreateRequest(
    @SerializedName("command_id")
    val commandId: String,
    @SerializedName("repo_key")
    val repoKey: String
)
