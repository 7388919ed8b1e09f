/*
 * Breaks ties of the wrapped comparator by sortTs, newest first; a null sortTs counts as
 * Instant.MIN, so that row sorts last.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow
import java.time.Instant

internal class SortTsTieBreaker(private val previous: Comparator<TabRow>) : Comparator<TabRow> {
    override fun compare(a: TabRow, b: TabRow): Int { var cmp = previous.compare(a, b); if (cmp == 0) cmp = compareValues(b.sortTs ?: Instant.MIN, a.sortTs ?: Instant.MIN); return cmp }
}
