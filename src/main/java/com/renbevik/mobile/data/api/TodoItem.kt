package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this without calling the constructor, so Kotlin defaults are skipped: a missing
 * field arrives as null, false or 0.0.
 */
data class TodoItem(
    val id: String,
    val text: String,
    val body: String = "",
    val status: String,
    val source: String,
    @SerializedName("repo_key") val repoKey: String?,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    @SerializedName("content_hash") val contentHash: String = "",
    @SerializedName("order_key") val orderKey: Double = 0.0,
    val tags: List<String> = emptyList(),
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
