package com.renbevik.mobile.ui.todo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.TodoItem
import com.renbevik.mobile.data.repository.TodoRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * projectsLoader is called on every refresh, separately from the repository call.
 */
class TodoViewModel(
    private val repo: TodoRepository,
    private val projectsLoader: suspend () -> List<Project>
) : ViewModel() {

    /**
     * Starts with loading true so the first collected state shows progress before the init refresh
     * finishes.
     */
    private val _uiState = MutableStateFlow(TodoUiState(loading = true))
    val uiState: StateFlow<TodoUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears any earlier error at the start, so a retry does not keep showing an old
            // message.
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            val todosResult = repo.list()
            // 프로젝트 목록은 부가 — 실패해도 todo 는 표시
            val projects = try { projectsLoader() } catch (e: Exception) { emptyList<Project>() }
            when {
                todosResult.isSuccess -> {
                    val r = todosResult.getOrThrow()
                    _uiState.value = _uiState.value.copy(
                        inbox = r.inbox, byRepo = r.byRepo, projects = projects, loading = false
                    )
                }
                else -> {
                    val e = todosResult.exceptionOrNull()
                    // On failure the earlier inbox and groups stay in place. Only loading and
                    // error change, with the fixed fallback text used when the exception has no
                    // message.
                    _uiState.value = _uiState.value.copy(loading = false, error = e?.message ?: "불러오기 실패")
                }
            }
        }
    }

    fun quickCreate(text: String) {
        // Blank input returns before any coroutine starts, so nothing is sent to the repository.
        if (text.isBlank()) return
        viewModelScope.launch {
            val r = repo.quickCreate(text)
            if (r.isSuccess) {
                val item = r.getOrThrow()
                // The new item goes first in the inbox. quickSaveSuccess stays true until
                // clearQuickSaveSuccess is called.
                val newInbox = listOf(item) + _uiState.value.inbox
                _uiState.value = _uiState.value.copy(inbox = newInbox, quickSaveSuccess = true)
            }
            r.exceptionOrNull()?.let { _uiState.value = _uiState.value.copy(error = it.message) }
        }
    }

    fun clearQuickSaveSuccess() {
        _uiState.value = _uiState.value.copy(quickSaveSuccess = false)
    }

    fun toggleStatus(item: TodoItem) {
        val next = if (item.status == "done") "todo" else "done"
        viewModelScope.launch {
            val r = repo.updateStatus(item.id, next)
            if (r.isSuccess) {
                val updated = r.getOrThrow()
                applyUpdate(updated)
            }
            r.exceptionOrNull()?.let { _uiState.value = _uiState.value.copy(error = it.message) }
        }
    }

    fun assignRepo(item: TodoItem, repoKey: String) {
        viewModelScope.launch {
            val r = repo.assignRepo(item.id, repoKey)
            if (r.isSuccess) {
                val updated = r.getOrThrow()
                // Removing by id first keeps the item from appearing twice if it already sat in
                // the target group.
                removeItem(updated.id)
                val byRepo = _uiState.value.byRepo.toMutableMap()
                // The item moves from the inbox or its old group to the front of the repoKey
                // group, creating that group if absent.
                byRepo[repoKey] = listOf(updated) + (byRepo[repoKey] ?: emptyList())
                _uiState.value = _uiState.value.copy(byRepo = byRepo)
            }
        }
    }

    fun delete(item: TodoItem) {
        viewModelScope.launch {
            val r = repo.delete(item.id)
            // The item stays in the lists unless the repository reports a successful delete.
            if (r.isSuccess) removeItem(item.id)
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    private fun applyUpdate(updated: TodoItem) {
        val repoKey = updated.repoKey
        if (repoKey == null) {
            val newInbox = _uiState.value.inbox.map { if (it.id == updated.id) updated else it }
            _uiState.value = _uiState.value.copy(inbox = newInbox)
        } else {
            val byRepo = _uiState.value.byRepo.toMutableMap()
            // Items are matched by id. A group missing for repoKey is created holding only this
            // item, while an existing group that lacks the item is left unchanged.
            val list = byRepo[repoKey]?.map { if (it.id == updated.id) updated else it } ?: listOf(updated)
            byRepo[repoKey] = list
            _uiState.value = _uiState.value.copy(byRepo = byRepo)
        }
    }

    private fun removeItem(id: String) {
        // Drops the id from the inbox and from every group. Groups left empty stay in the map as
        // empty lists.
        val byRepo = _uiState.value.byRepo.mapValues { (_, list) -> list.filter { it.id != id } }
        _uiState.value = _uiState.value.copy(
            inbox = _uiState.value.inbox.filter { it.id != id },
            byRepo = byRepo
        )
    }
}
