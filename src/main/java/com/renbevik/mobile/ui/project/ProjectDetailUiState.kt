/*
 * Holds the state of one project's detail screen, identified by repoScope.
 */
package com.renbevik.mobile.ui.project

import com.renbevik.mobile.data.api.ProjectDoc
import com.renbevik.mobile.data.model.ProjectIdea

/**
 * The defaults describe the first frame: tab 0 is selected, nothing is loaded yet, and the main
 * load is already marked as running.
 */
data class ProjectDetailUiState(
    val repoScope: String,
    val selectedTab: Int = 0,
    val ideas: List<ProjectIdea> = emptyList(),
    val docs: List<ProjectDoc> = emptyList(),
    val totalCount: Int = 0,
    val branch: String = "",
    val loading: Boolean = true,
    val loadingDocs: Boolean = false,
    val error: String? = null,
)
