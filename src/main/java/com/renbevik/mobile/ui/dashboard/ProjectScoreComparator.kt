package com.renbevik.mobile.ui.dashboard

internal class ProjectScoreComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so projects sort by sortScore, highest first.
     */
    override fun compare(a: T?, b: T?): Int = compareValues((b as ProjectWithState).sortScore, (a as ProjectWithState).sortScore)
}
