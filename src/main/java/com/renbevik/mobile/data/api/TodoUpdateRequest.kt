package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Under Gson's default settings null fields are left out, so only set fields are sent.
 */
data class TodoUpdateRequest(
    val text: String? = null,
    val body: String? = null,
    val status: String? = null,
    @SerializedName("repo_key") val repoKey: String? = null,
    val pinned: Boolean? = null,
)
