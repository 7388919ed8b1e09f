/*
 * Holds four Int counts and a stale flag, all defaulting to zero or false.
 */
package com.renbevik.mobile.data.model

data class Summary(
    val onlineCount: Int = 0,
    val activeCount: Int = 0,
    val askingCount: Int = 0,
    val totalCount: Int = 0,
    val hasStale: Boolean = false,
)
