/*
 * Identifies a device repository by key, display name and path hint, each defaulting to empty.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class DeviceRepoInfo(
    val key: String = "",
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("path_hint") val pathHint: String = "",
)
