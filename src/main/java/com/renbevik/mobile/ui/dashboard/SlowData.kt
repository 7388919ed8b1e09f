package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.FeedItem
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.Repo

/**
 * Carries the project, repo and feed lists together.
 */
internal data class SlowData(
    val projects: List<Project>,
    val repos: List<Repo>,
    val feed: List<FeedItem>,
)
