/*
 * Pairs a list of ProjectDoc with a separate totalCount that need not equal items.size.
 */
package com.renbevik.mobile.data.api

data class ProjectDocs(
    val items: List<ProjectDoc>,
    val totalCount: Int
)
