package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.ProjectDoc

/**
 * Ties under previous are broken by name ascending, case-insensitive, using root-locale lowercase.
 */
class ProjectDocNameThenBy<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var v = previous.compare(a, b)
        if (v == 0) v = compareValues((a as ProjectDoc).name.lowercase(), (b as ProjectDoc).name.lowercase())
        return v
    }
}
