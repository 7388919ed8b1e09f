package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class TodoDispatchRequest(
    val text: String,
    @SerializedName("project_key") val projectKey: String,
)
