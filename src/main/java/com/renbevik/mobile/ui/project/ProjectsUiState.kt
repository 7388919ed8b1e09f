package com.renbevik.mobile.ui.project

import com.renbevik.mobile.data.api.Project

/**
 * isLoading starts true so the first render shows loading before any result.
 */
data class ProjectsUiState(
    val projects: List<Project> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val lastSyncAt: Long? = null,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
)
