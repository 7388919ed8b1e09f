/*
 * Bundles projects, repos and feed into a SlowData, passing the three lists in that order.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.FeedItem
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.Repo

internal fun buildSlowData(projects: List<Project>, repos: List<Repo>, feed: List<FeedItem>): SlowData = SlowData(projects, repos, feed)
