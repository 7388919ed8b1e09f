/*
 * Sorts launch repos by display name, case-insensitively by lowercasing both.
 */
package com.renbevik.mobile.ui.dashboard

internal class LaunchRepoNameComparator : Comparator<LaunchRepo> {
    override fun compare(a: LaunchRepo, b: LaunchRepo): Int = compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
