/*
 * Capture request body whose text defaults to rawText, so both keys send the same string.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class CaptureRequest(
    @SerializedName("raw_text") val rawText: String,
    val text: String = rawText,
    @SerializedName("repo_hint") val repoHint: String = "",
    val type: String = "text",
)
