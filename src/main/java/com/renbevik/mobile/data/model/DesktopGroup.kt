/*
 * Pairs a desktop's name with its list of dashboard tab summaries.
 */
package com.renbevik.mobile.data.model

import com.renbevik.mobile.data.api.DashboardTabSummary

data class DesktopGroup(
    val name: String,
    val tabs: List<DashboardTabSummary>,
)
