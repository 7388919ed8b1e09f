/*
 * Holds one terminal tab's reported status for Gson, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only title, project, state and updatedAt lack defaults; displayTitle and titleSource default to
 * empty strings, and every other field defaults to null.
 */
data class TerminalTabStatus(
    val title: String,
    @SerializedName("display_title") val displayTitle: String = "",
    @SerializedName("title_source") val titleSource: String = "",
    @SerializedName("title_at") val titleAt: String? = null,
    val project: String,
    val state: String,
    @SerializedName("updated_at") val updatedAt: String,
    val tail: String? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("finished_at") val finishedAt: String? = null,
    @SerializedName("effective_state") val effectiveState: String? = null,
    @SerializedName("server_received_at") val serverReceivedAt: String? = null,
)
