package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow

internal class TabRowStatePriorityComparator<T>(private val statePriority: Map<String, Int>) : Comparator<T> {
    /**
     * Unmapped states rank 4, and lower priority values sort first.
     */
    override fun compare(a: T?, b: T?): Int = compareValues((a as TabRow).state.let { statePriority[it] ?: 4 }, statePriority[(b as TabRow).state] ?: 4)
}
