/*
 * Gson model of one captured inbox entry; SerializedName maps its snake_case JSON keys, and job
 * stays null until a job is attached.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class CaptureInboxItem(
    val id: Long,
    @SerializedName("raw_text") val rawText: String,
    @SerializedName("repo_hint") val repoHint: String = "",
    val status: String = "received",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = "",
    val job: CaptureJob? = null,
)
