/*
 * Sorts launch devices by name, ignoring case by lowercasing both names.
 */
package com.renbevik.mobile.ui.dashboard

internal class LaunchDeviceNameComparator : Comparator<LaunchDevice> {
    override fun compare(a: LaunchDevice, b: LaunchDevice): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
