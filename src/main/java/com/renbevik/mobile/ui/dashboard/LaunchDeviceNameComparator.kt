package com.renbevik.mobile.ui.dashboard

internal class LaunchDeviceNameComparator<T> : Comparator<T> {
    /**
     * Lowercasing makes this ascending device order ignore case, e.g. "a" before "B".
     */
    override fun compare(a: T?, b: T?): Int = compareValues((a as LaunchDevice).name.lowercase(), (b as LaunchDevice).name.lowercase())
}
