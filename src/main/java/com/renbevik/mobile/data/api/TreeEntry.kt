/*
 * Describes one entry of a tree listing, reading the JSON key last_modified into lastModified as a
 * Long.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class TreeEntry(
    val name: String = "",
    val type: String = "",
    val mode: String = "",
    val hash: String = "",
    @SerializedName("last_modified") val lastModified: Long = 0,
)
