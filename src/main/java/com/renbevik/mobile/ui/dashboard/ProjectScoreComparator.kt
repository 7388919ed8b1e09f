/*
 * Orders projects by sortScore descending, since b is compared before a.
 */
package com.renbevik.mobile.ui.dashboard

internal class ProjectScoreComparator : Comparator<ProjectWithState> {
    override fun compare(a: ProjectWithState, b: ProjectWithState): Int = compareValues(b.sortScore, a.sortScore)
}
