/*
 * Adds a tie-breaker to another comparator: names are compared, lowercased, only when the previous
 * comparator reports equality.
 */
package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.ProjectDoc

class ProjectDocNameThenBy(private val previous: Comparator<ProjectDoc>) : Comparator<ProjectDoc> {
    override fun compare(a: ProjectDoc, b: ProjectDoc): Int {
        var v = previous.compare(a, b)
        if (v == 0) v = compareValues(a.name.lowercase(), b.name.lowercase())
        return v
    }
}
