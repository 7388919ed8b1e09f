package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow

internal class L1TabRowStatePriorityComparator<T>(private val statePriority: Map<String, Int>) : Comparator<T> {
    /**
     * Unmapped states rank 4, and lower priority values sort first.
     */
    override fun compare(a: T?, b: T?): Int = compareValues(statePriority[(a as TabRow).state] ?: 4, statePriority[(b as TabRow).state] ?: 4)
}
