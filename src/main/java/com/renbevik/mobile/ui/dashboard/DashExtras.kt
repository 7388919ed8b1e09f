package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.Computer
import com.renbevik.mobile.data.api.DashboardDeviceCard

/**
 * Internal to the app module.
 */
internal data class DashExtras(
    val deviceCards: List<DashboardDeviceCard>,
    val computers: List<Computer>,
    val workTimeSec: Long,
    val tasksToday: Int,
    val apiWorkingClaude: Int,
    val apiActiveTerms: Int,
)
