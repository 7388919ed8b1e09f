/*
 * Empty-string defaults keep absent keys as "", with created_at mapped to createdAt.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class TabRemoteSession(
    val status: String = "",
    val url: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
