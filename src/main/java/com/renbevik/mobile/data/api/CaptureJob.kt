/*
 * Gson model of the job linked to an inbox item; Kotlin names shorten the JSON keys, so title
 * reads generated_title, path reads generated_path and markdown reads generated_markdown.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class CaptureJob(
    val status: String = "",
    @SerializedName("selected_repo") val selectedRepo: String = "",
    @SerializedName("generated_title") val title: String = "",
    @SerializedName("generated_path") val path: String = "",
    @SerializedName("generated_markdown") val markdown: String = "",
    @SerializedName("result_url") val resultUrl: String = "",
    @SerializedName("error_code") val errorCode: String = "",
)
