package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow
import java.time.Instant

internal class SortTsTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * b before a puts the newest sortTs first, and a null sortTs, read as Instant.MIN, sorts last.
     */
    override fun compare(a: T?, b: T?): Int { var cmp = previous.compare(a, b); if (cmp == 0) cmp = compareValues((b as TabRow).sortTs ?: Instant.MIN, (a as TabRow).sortTs ?: Instant.MIN); return cmp }
}
