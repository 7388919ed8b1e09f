package com.renbevik.mobile.ui.dashboard

internal class LaunchRepoNameComparator2<T> : Comparator<T> {
    /**
     * Orders repos exactly as LaunchRepoNameComparator does: ascending by lowercased display name.
     */
    override fun compare(a: T?, b: T?): Int = compareValues((a as LaunchRepo).displayName.lowercase(), (b as LaunchRepo).displayName.lowercase())
}
