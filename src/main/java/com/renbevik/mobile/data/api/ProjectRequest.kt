package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

// Project DTOs

data class ProjectRequest(
    val key: String,
    val name: String,
    @SerializedName("primary_repo")
    val primaryRepo: String,
    val repos: List<String>
)
