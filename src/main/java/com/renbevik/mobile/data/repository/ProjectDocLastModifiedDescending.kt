package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.ProjectDoc

/**
 * Newest first, because b is compared to a. T must be a ProjectDoc, or the cast throws.
 */
class ProjectDocLastModifiedDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ProjectDoc).lastModified, (a as ProjectDoc).lastModified)
}
