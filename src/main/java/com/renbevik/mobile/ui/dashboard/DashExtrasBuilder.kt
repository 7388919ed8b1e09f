/*
 * Flattens the nested pairs built by the dashboard's inner combine calls into one DashExtras,
 * keeping their field order.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.Computer
import com.renbevik.mobile.data.api.DashboardDeviceCard

internal fun dashExtras(
    base: Pair<List<DashboardDeviceCard>,
            Triple<List<Computer>, Long, Int>>,
    tail: Pair<Int, Int>,
): DashExtras = DashExtras(
    base.first,
    base.second.first,
    base.second.second,
    base.second.third,
    tail.first,
    tail.second,
)
