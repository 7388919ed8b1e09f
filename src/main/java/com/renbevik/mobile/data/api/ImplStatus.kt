/*
 * Gson model holding a tab_id and its queue; both default to empty when absent.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class ImplStatus(
    @SerializedName("tab_id") val tabId: String = "",
    val queue: List<ImplQueueItem> = emptyList()
)
