/*
 * Drives a capture screen: each public action launches a coroutine in viewModelScope, calls
 * CaptureRepository and publishes the result through read-only StateFlows backed by private
 * MutableStateFlows. Text sent is always saved as a local note first and is posted only when the
 * repository reports it is configured. The detail actions load one inbox item, confirm a repo for
 * it and can request documentation, keeping detailBusy true while each runs. Failures land in
 * state as Error until reset() sets Idle.
 */
package com.renbevik.mobile.ui.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevik.mobile.data.api.CaptureInboxItem
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.Repo
import com.renbevik.mobile.data.model.LocalNote
import com.renbevik.mobile.data.repository.CaptureRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CaptureViewModel(private val repo: CaptureRepository) : ViewModel() {

    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    private val _inbox = MutableStateFlow<List<CaptureInboxItem>>(emptyList())
    val inbox: StateFlow<List<CaptureInboxItem>> = _inbox.asStateFlow()

    private val _notes = MutableStateFlow<List<LocalNote>>(emptyList())
    val notes: StateFlow<List<LocalNote>> = _notes.asStateFlow()

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    private val _detail = MutableStateFlow<CaptureInboxItem?>(null)
    val detail: StateFlow<CaptureInboxItem?> = _detail.asStateFlow()

    private val _repos = MutableStateFlow<List<Repo>>(emptyList())
    val repos: StateFlow<List<Repo>> = _repos.asStateFlow()

    /** 상세 로딩/레포 확정/문서화 진행 중 표시용. */
    private val _detailBusy = MutableStateFlow(false)
    val detailBusy: StateFlow<Boolean> = _detailBusy.asStateFlow()

    /**
     * Inbox, projects and repos load in separate coroutines, so they fill in independently and in
     * no fixed order, while notes stay live by collecting the repository flow for as long as
     * viewModelScope lives.
     */
    init {
        loadInbox()
        loadProjects()
        loadRepos()
        viewModelScope.launch {
            repo.getNotesFlow().collect { notes -> _notes.value = notes }
        }
    }

    fun send(text: String) {
        // Empty or whitespace-only text is dropped before any note is saved.
        if (text.isBlank()) return
        viewModelScope.launch {
            // 로컬 메모로 먼저 저장한다 ㅡ
            // 서버가 미설정이면 전송하지 않고 메모만 쌓는다.
            repo.addNote(text)
            // With no configured server, the saved note alone counts as success, so state goes
            // straight to Success without passing through Sending.
            if (!repo.isConfigured) {
                _state.value = CaptureState.Success
                return@launch
            }
            _state.value = CaptureState.Sending
            // A failed send reports Queued with the repository's current queue count instead of
            // Error, and the inbox is reloaded only on success.
            repo.send(text).fold(
                onSuccess = {
                    loadInbox()
                    _state.value = CaptureState.Success
                },
                onFailure = { _state.value = CaptureState.Queued(repo.queueCount()) },
            )
        }
    }

    /** 로컬 메모를 프로젝트로 디스패치한다. */
    fun dispatchToProject(noteId: String, projectKey: String) {
        viewModelScope.launch {
            repo.dispatchTodo(noteId, projectKey).onFailure { e ->
                _state.value = CaptureState.Error(e.message ?: "디스패치 실패")
            }
        }
    }

    fun deleteNote(noteId: String) {
        viewModelScope.launch { repo.removeNote(noteId) }
    }

    fun reset() { _state.value = CaptureState.Idle }

    /**
     * Repos load only once, from init, and are not reloaded here.
     */
    fun refresh() { loadInbox(); loadProjects() }

    private fun loadInbox() {
        viewModelScope.launch {
            _inbox.value = repo.inbox()
        }
    }

    private fun loadProjects() {
        viewModelScope.launch {
            _projects.value = repo.listProjects()
        }
    }

    private fun loadRepos() {
        viewModelScope.launch {
            _repos.value = repo.listRepos()
        }
    }

    // ─── 레포 확정 / 상세 / 문서화 ──────────────────

    /** 상세 화면 열기 — 백엔드 상세를 받아 보여준다. 실패 시 인박스 항목으로 폴백. */
    fun openDetail(id: Long) {
        viewModelScope.launch {
            _detailBusy.value = true
            // The cached inbox item shows at once. A non-null backend detail then replaces it, and
            // a null result keeps the cached item, or null if the id is not in the inbox.
            _detail.value = _inbox.value.firstOrNull { it.id == id }
            repo.captureDetail(id)?.let { _detail.value = it }
            _detailBusy.value = false
        }
    }

    fun closeDetail() { _detail.value = null }

    /** 레포 확정만 한다 (문서화 안 함). */
    fun confirmRepo(id: Long, repoName: String) {
        viewModelScope.launch {
            _detailBusy.value = true
            repo.selectRepo(id, repoName)
                .onSuccess { _detail.value = it; loadInbox() }
                .onFailure { _state.value = CaptureState.Error(it.message ?: "레포 확정 실패") }
            _detailBusy.value = false
        }
    }

    /** 레포 확정 후 문서화를 요청한다. */
    fun documentWith(id: Long, repoName: String) {
        viewModelScope.launch {
            _detailBusy.value = true
            val sel = repo.selectRepo(id, repoName)
            // Documentation is requested only after repo selection succeeds. On failure, busy is
            // cleared here because the early return skips the reset at the end of the coroutine.
            if (sel.isFailure) {
                _state.value = CaptureState.Error(sel.exceptionOrNull()?.message ?: "레포 확정 실패")
                _detailBusy.value = false
                return@launch
            }
            repo.document(id)
                .onSuccess { _detail.value = it; loadInbox() }
                .onFailure { _state.value = CaptureState.Error(it.message ?: "문서화 실패") }
            _detailBusy.value = false
        }
    }
}
