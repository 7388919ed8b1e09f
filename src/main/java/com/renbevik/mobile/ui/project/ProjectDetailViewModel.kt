package com.renbevik.mobile.ui.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.repository.ProjectRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProjectDetailViewModel(
    val project: Project,
    private val repository: ProjectRepository,
) : ViewModel() {

    /**
     * Falls back to the first listed repo when primaryRepo is blank; with no repos it stays blank,
     * so refresh reports an error instead of calling the repository.
     */
    private val initialRepo = project.primaryRepo.ifBlank { project.repos.firstOrNull().orEmpty() }

    private val _state = MutableStateFlow(ProjectDetailUiState(repoScope = initialRepo))
    val state: StateFlow<ProjectDetailUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun selectRepo(repo: String) {
        if (repo == _state.value.repoScope) return
        // Clearing docs matters because selectTab only reloads when docs is empty, so entries from
        // the previous repo would otherwise stay on tab 1.
        _state.value = _state.value.copy(repoScope = repo, docs = emptyList(), totalCount = 0)
        refresh()
        // Tab 1 shows the document list
        if (_state.value.selectedTab == 1) loadDocs()
    }

    fun selectTab(tab: Int) {
        _state.value = _state.value.copy(selectedTab = tab)
        if (tab == 1 && _state.value.docs.isEmpty()) loadDocs()
    }

    fun refresh(): Job = viewModelScope.launch {
        val repo = _state.value.repoScope
        if (repo.isBlank()) {
            _state.value = _state.value.copy(loading = false, error = "연결된 레포가 없습니다")
            return@launch
        }
        // Both loads share the error field, and each start clears it, so one load starting can
        // wipe the other's failure message.
        _state.value = _state.value.copy(loading = true, error = null)
        repository.loadTodo(repo)
            .onSuccess { doc ->
                _state.value = _state.value.copy(ideas = doc.ideas, branch = doc.branch, loading = false)
            }
            .onFailure { e ->
                _state.value = _state.value.copy(loading = false, error = e.message ?: "TODO.md를 불러오지 못했습니다")
            }
    }

    fun loadDocs(): Job = viewModelScope.launch {
        val repo = _state.value.repoScope
        // Unlike refresh, a blank repo here returns without setting an error, leaving docs empty.
        if (repo.isBlank()) return@launch
        _state.value = _state.value.copy(loadingDocs = true, error = null)
        repository.loadDocs(repo)
            .onSuccess { docs ->
                _state.value = _state.value.copy(
                    docs = docs.items,
                    totalCount = docs.totalCount,
                    loadingDocs = false,
                )
            }
            .onFailure { e ->
                _state.value = _state.value.copy(loadingDocs = false, error = e.message ?: "문서 목록을 불러오지 못했습니다")
            }
    }
}
