package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.Computer
import com.renbevik.mobile.data.api.DashboardDeviceCard

/**
 * Result is cards paired with a Triple of computers, wt, tt.
 */
fun pairDeviceCards(cards: List<DashboardDeviceCard>, computers: List<Computer>, wt: Long, tt: Int) = cards to Triple(computers, wt, tt)
