/*
 * Holds one immutable snapshot of what the dashboard shows: projects, repos, feed, connection and
 * sync details, computer groups, tab rows, work counters and the implementation queue. Every
 * property has a default, so DashboardState() is a usable empty state.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.SyncSource
import com.renbevik.mobile.data.api.FeedItem
import com.renbevik.mobile.data.api.ImplQueueItem
import com.renbevik.mobile.data.api.Repo
import com.renbevik.mobile.data.model.ComputerGroup
import com.renbevik.mobile.data.model.TabRow

/**
 * As a data class, it can be changed with copy(), which keeps every other field.
 */
data class DashboardState(
    val projects: List<ProjectWithState> = emptyList(),
    val unmappedRepos: List<Repo> = emptyList(),
    val allRepos: List<Repo> = emptyList(),
    val feed: List<FeedItem> = emptyList(),
    val connectionState: ConnectionState = ConnectionState.Offline,
    val loading: Boolean = false,
    val computerGroups: List<ComputerGroup> = emptyList(),
    val allTabRows: List<TabRow> = emptyList(),
    val workTimeSec: Long = 0L,
    val tasksToday: Int = 0,
    val workingClaude: Int = 0,
    val totalTerminals: Int = 0,
    val isOnline: Boolean = false,
    val hasData: Boolean = false,
    val nowMs: Long = 0L,
    val lastSyncAt: Long = 0L,
    val lastSyncSource: SyncSource = SyncSource.POLL,
    // Empty = unknown.
    val implTabId: String = "",
    val implQueue: List<ImplQueueItem> = emptyList(),
) {
    /**
     * Derived from list sizes on each read, so it can't drift from allRepos.
     */
    val totalRepos: Int get() = allRepos.size
    /**
     * Counts every feed item regardless of its date, so a feed of three items gives 3.
     */
    val todayEvents: Int get() = feed.size
}
