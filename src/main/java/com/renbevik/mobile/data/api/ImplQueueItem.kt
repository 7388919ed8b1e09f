/*
 * Every property defaults to empty, giving this queue entry a no-argument constructor.
 */
package com.renbevik.mobile.data.api

data class ImplQueueItem(
    val id: String = "",
    val file: String = "",
    val state: String = ""
)
