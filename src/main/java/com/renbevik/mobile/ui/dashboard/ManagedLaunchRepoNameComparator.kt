/*
 * Sorts managed launch repos by display name, lowercasing both so case is ignored.
 */
package com.renbevik.mobile.ui.dashboard

internal class ManagedLaunchRepoNameComparator : Comparator<ManagedLaunchRepo> {
    override fun compare(a: ManagedLaunchRepo, b: ManagedLaunchRepo): Int = compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
