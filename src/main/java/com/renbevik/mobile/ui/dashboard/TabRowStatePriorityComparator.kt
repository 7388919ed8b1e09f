/*
 * Orders tab rows by ascending mapped priority; unmapped states get 4, so a state mapped to 1
 * sorts first.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow

internal class TabRowStatePriorityComparator(private val statePriority: Map<String, Int>) : Comparator<TabRow> {
    override fun compare(a: TabRow, b: TabRow): Int = compareValues(statePriority[a.state] ?: 4, statePriority[b.state] ?: 4)
}
