package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.Computer
import com.renbevik.mobile.data.api.DashboardDeviceCard

/**
 * Result is cards paired with a Triple of computers, workTimeSec, tasksToday.
 */
fun pairDeviceCards(cards: List<DashboardDeviceCard>, computers: List<Computer>, workTimeSec: Long, tasksToday: Int) = cards to Triple(computers, workTimeSec, tasksToday)
