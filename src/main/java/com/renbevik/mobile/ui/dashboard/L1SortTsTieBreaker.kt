package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow
import java.time.Instant

internal class L1SortTsTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * Reversed arguments put the newest first, and a null sortTs, read as Instant.MIN, goes last.
     */
    override fun compare(a: T?, b: T?): Int { var cmp = previous.compare(a, b); if (cmp == 0) cmp = compareValues((b as TabRow).sortTs ?: Instant.MIN, (a as TabRow).sortTs ?: Instant.MIN); return cmp }
}
