package com.renbevik.mobile.ui.project

import com.renbevik.mobile.data.api.Project

/**
 * loading starts true so the first render shows loading before any result.
 */
data class ProjectsUiState(
    val projects: List<Project> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val updatedAt: Long? = null,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
)
