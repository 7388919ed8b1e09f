package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/** 투두 생성 요청 */
data class TodoCreateRequest(
    val text: String,
    val body: String = "",
    val source: String = "mobile",
    @SerializedName("repo_key") val repoKey: String? = null,
    val tags: List<String> = emptyList(),
)
