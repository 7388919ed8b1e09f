/*
 * Gson model mapping four snake_case keys; only ownerName and defaultBranch are nullable, with
 * null defaults.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class Repo(
    val id: Long,
    val name: String,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("default_branch") val defaultBranch: String? = null,
    @SerializedName("is_private") val isPrivate: Boolean,
    @SerializedName("updated_at") val updatedAt: String
)
