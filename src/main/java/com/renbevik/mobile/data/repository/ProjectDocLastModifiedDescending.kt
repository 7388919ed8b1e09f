package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.ProjectDoc

/**
 * Newest first, because b is compared to a.
 */
class ProjectDocLastModifiedDescending : Comparator<ProjectDoc> {
    override fun compare(a: ProjectDoc, b: ProjectDoc): Int =
        compareValues(b.lastModified, a.lastModified)
}
