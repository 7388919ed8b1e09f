package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow

internal class L1DesktopNameTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * Ascending desktopName breaks ties only when the previous comparator returns zero.
     */
    override fun compare(a: T?, b: T?): Int { val cmp = previous.compare(a, b); return if (cmp != 0) cmp else compareValues((a as TabRow).desktopName, (b as TabRow).desktopName) }
}
