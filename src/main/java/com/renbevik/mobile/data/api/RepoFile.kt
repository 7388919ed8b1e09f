/*
 * Holds path, ref, content and size, each defaulting to empty or zero.
 */
package com.renbevik.mobile.data.api

data class RepoFile(
    val path: String = "",
    val ref: String = "",
    val content: String = "",
    val size: Long = 0
)
