package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.FeedItem
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.Repo

/**
 * Lists pass through unchanged, in projects, repos, feed order.
 */
internal fun buildSlowData(p: List<Project>, r: List<Repo>, f: List<FeedItem>): SlowData = SlowData(p, r, f)
