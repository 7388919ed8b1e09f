/*
 * Holds the project list screen's state and updates it as the repository's project and sync-time
 * flows change. Edit mode freezes that live feed so the user can reorder items locally. The edited
 * order is then saved through the repository or thrown away. Refresh and save run as coroutines
 * that set the loading, saving and error flags. After a failure, no repository data remains in
 * state.
 */
package com.renbevik.mobile.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevik.mobile.data.repository.RealtimeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ProjectsViewModel(
    private val realtimeRepository: RealtimeRepository
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads it through the read-only view below.
     */
    private val _state = MutableStateFlow(ProjectsUiState())
    val state: StateFlow<ProjectsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            realtimeRepository.projects
                .combine(realtimeRepository.lastSyncAt) { projects, updatedAt ->
                    projects.sortedBy { it.sortOrder } to updatedAt
                }
                .collect { (projects, updatedAt) ->
                    // Keep the user's unsaved ordering while editing
                    if (_state.value.isEditing) return@collect
                    // A sync time of 0 means no sync yet. In that case isLoading is true and
                    // lastSyncAt is null.
                    _state.value = ProjectsUiState(
                        projects = projects,
                        isLoading = updatedAt == 0L,
                        lastSyncAt = updatedAt.takeIf { it > 0L }
                    )
                }
        }
    }

    fun refresh(): Job = viewModelScope.launch {
        if (_state.value.isEditing) return@launch
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)
        // A success does not clear isLoading here. Only a failure, or the next state the collector
        // builds from the repository flows, resets it.
        runCatching { realtimeRepository.refresh() }
            .onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "프로젝트를 불러오지 못했습니다"
                )
            }
    }

    fun startEditing() {
        // Reordering needs at least two projects.
        if (_state.value.projects.size <= 1) return
        _state.value = _state.value.copy(isEditing = true, errorMessage = null)
    }

    fun cancelEditing() {
        // The collector skipped updates while editing, so this restores the repository's current
        // list sorted by sortOrder.
        val currentState = _state.value
        _state.value = currentState.copy(
            projects = realtimeRepository.projects.value.sortedBy { it.sortOrder },
            isEditing = false,
            errorMessage = null
        )
    }

    fun moveProject(from: Int, to: Int) {
        // For example, moving index 0 to 2 in [A,B,C] gives [B,C] after the removal and then
        // [B,C,A].
        if (from !in _state.value.projects.indices || to !in _state.value.projects.indices || from == to) return
        val next = _state.value.projects.toMutableList()
        val moved = next.removeAt(from)
        next.add(to, moved)
        _state.value = _state.value.copy(projects = next)
    }

    fun saveOrder(): Job = viewModelScope.launch {
        // The rollback snapshot is taken before the save begins.
        val previousProjects = realtimeRepository.projects.value.sortedBy { it.sortOrder }
        val orderedKeys = _state.value.projects.map { it.key }
        _state.value = _state.value.copy(isSaving = true, errorMessage = null)
        runCatching {
            realtimeRepository.reorderProjects(orderedKeys)
        }.onSuccess {
            // The edited order stays in place until the collector, now unblocked, publishes the
            // repository's next emission.
            _state.value = _state.value.copy(isEditing = false, isSaving = false)
        }.onFailure { error ->
            // Restore the last known server order on failure
            _state.value = _state.value.copy(
                projects = previousProjects,
                isEditing = false,
                isSaving = false,
                errorMessage = error.message ?: "순서를 저장하지 못했습니다"
            )
        }
    }
}
