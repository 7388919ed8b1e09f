/*
 * Orders tab rows by the wrapped comparator, falling back to desktop name only on ties.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow

internal class DesktopNameTieBreaker(private val previous: Comparator<TabRow>) : Comparator<TabRow> {
    override fun compare(a: TabRow, b: TabRow): Int { val cmp = previous.compare(a, b); return if (cmp != 0) cmp else compareValues(a.desktopName, b.desktopName) }
}
