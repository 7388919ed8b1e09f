/*
 * Bundles dashboard counters and lists from one JSON response, with snake_case keys mapped by
 * SerializedName and nested lists decoded into device card, feed, computer and project objects.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class DashboardDataResponse(
    @SerializedName("total_repos") val totalRepos: Int = 0,
    @SerializedName("active_terms") val activeTerms: Int = 0,
    @SerializedName("working_claude") val workingClaude: Int = 0,
    @SerializedName("today_events") val todayEvents: Int = 0,
    @SerializedName("work_time_sec") val workTimeSec: Long = 0,
    @SerializedName("tasks_today") val tasksToday: Int = 0,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("device_cards") val deviceCards: List<DashboardDeviceCard> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val computers: List<Computer> = emptyList(),
    val projects: List<Project> = emptyList(),
)
