package com.renbevik.mobile.ui.dashboard

internal class LaunchRepoNameComparator<T> : Comparator<T> {
    /**
     * Lowercasing makes this ascending repo order ignore case, e.g. "a" before "B".
     */
    override fun compare(a: T?, b: T?): Int = compareValues((a as LaunchRepo).displayName.lowercase(), (b as LaunchRepo).displayName.lowercase())
}
