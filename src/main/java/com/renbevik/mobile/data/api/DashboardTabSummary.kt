/*
 * Holds one dashboard tab as decoded from JSON, with Gson mapping snake_case keys to camelCase
 * properties through SerializedName.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, displayTitle and titleSource default to empty strings, while titleAt,
 * desktopId, asking and remoteSession default to null; the other nullable fields have no default.
 */
data class DashboardTabSummary(
    val title: String,
    @SerializedName("base_title") val baseTitle: String?,
    @SerializedName("display_title") val displayTitle: String = "",
    @SerializedName("title_source") val titleSource: String = "",
    @SerializedName("title_at") val titleAt: String? = null,
    val project: String,
    @SerializedName("oky_project") val okyProject: String?,
    val state: String,
    @SerializedName("desktop_name") val desktopName: String?,
    @SerializedName("desktop_id") val desktopId: String? = null,
    @SerializedName("tab_id") val tabId: String?,
    @SerializedName("started_at") val startedAt: String?,
    @SerializedName("finished_at") val finishedAt: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("closed_at") val closedAt: String?,
    val asking: TabAsking? = null,
    @SerializedName("remote_session") val remoteSession: TabRemoteSession? = null,
)
