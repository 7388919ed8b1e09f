package com.renbevik.mobile.ui.dashboard

internal class ManagedLaunchRepoNameComparator<T> : Comparator<T> {
    /**
     * Lowercasing makes this ascending order ignore case, e.g. "alpha" before "Beta".
     */
    override fun compare(a: T?, b: T?): Int = compareValues((a as ManagedLaunchRepo).displayName.lowercase(), (b as ManagedLaunchRepo).displayName.lowercase())
}
