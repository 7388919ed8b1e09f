package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.CaptureInboxItem
import com.renbevik.mobile.data.api.CaptureRequest
import com.renbevik.mobile.data.api.FeedItem
import com.renbevik.mobile.data.api.OkyApi
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.Repo
import com.renbevik.mobile.data.api.RetrofitClient
import com.renbevik.mobile.data.api.SelectRepoRequest
import com.renbevik.mobile.data.api.TodoDispatchRequest
import com.renbevik.mobile.data.model.LocalNote
import com.renbevik.mobile.data.prefs.SettingsStore
import kotlinx.coroutines.flow.Flow
import java.util.UUID

class CaptureRepository(
    private val store: SettingsStore,
    private val serverUrl: String,
    private val pat: String
) {
    /**
     * Built on first access, so the server URL and PAT are read only when a network call is first
     * made.
     */
    private val api: OkyApi by lazy { RetrofitClient.create(serverUrl, pat) }

    val isConfigured: Boolean get() = pat.isNotBlank() && serverUrl.isNotBlank()

    /** Send capture; queues locally if server call fails */
    suspend fun send(text: String): Result<Unit> {
        // An unconfigured send fails at once and nothing is queued, so the text is not kept for
        // replay.
        if (!isConfigured) return Result.failure(Exception("PAT not configured"))
        return try {
            api.createCapture(CaptureRequest(text))
            // Replay runs only after this capture is accepted. flushQueue catches its own request
            // errors, so a replay failure does not make this send fail.
            flushQueue()
            Result.success(Unit)
        } catch (e: Exception) {
            // Any failure saves the text so that a later flushQueue can resend it.
            store.enqueue(text)
            Result.failure(e)
        }
    }

    /** Replay queued captures; stops at first failure */
    suspend fun flushQueue() {
        // Items are removed one at a time, only after each is accepted, and the loop stops at the
        // first error. With a queue of a, b, c where b fails, only a is removed. b and c stay in
        // order for the next attempt.
        val pending = store.peekQueue()
        for (text in pending) {
            try {
                api.createCapture(CaptureRequest(text))
                store.removeFromQueue(text)
            } catch (e: Exception) {
                return
            }
        }
    }

    suspend fun queueCount(): Int = store.queueSize()

    suspend fun inbox(status: String? = null): List<CaptureInboxItem> {
        return try {
            // A missing configuration and a network error both give an empty list, so the caller
            // cannot tell them apart.
            if (!isConfigured) return emptyList()
            api.listCaptures(status)
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun captureDetail(id: Long): CaptureInboxItem? {
        return try {
            if (!isConfigured) return null
            api.getCapture(id)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A failure comes back as a Result, not an empty value, so the caller gets the cause.
     */
    suspend fun selectRepo(id: Long, repo: String): Result<CaptureInboxItem> = try {
        Result.success(api.selectCaptureRepo(id, SelectRepoRequest(repo)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun document(id: Long): Result<CaptureInboxItem> = try {
        Result.success(api.documentCapture(id))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun listRepos(): List<Repo> {
        return try {
            if (!isConfigured) return emptyList()
            api.listRepos()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ── Today feed ──────────────────────────────────────────

    suspend fun todayFeed(): List<FeedItem> =
        try {
            api.todayFeed()
        } catch (e: Exception) {
            emptyList()
        }

    // ── Local notes ─────────────────────────────────────────

    fun getNotesFlow(): Flow<List<LocalNote>> = store.notesFlow

    suspend fun addNote(text: String) {
        store.addNote(
            LocalNote(
                id = UUID.randomUUID().toString(),
                text = text,
                createdAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun removeNote(id: String) {
        store.removeNote(id)
    }

    suspend fun dispatchTodo(noteId: String, projectKey: String): Result<Unit> {
        return try {
            // A missing note id fails before any request is sent.
            val note = store.getNotes().firstOrNull { it.id == noteId }
                ?: return Result.failure(Exception("메모를 찾을 수 없습니다"))
            api.dispatchTodo(
                TodoDispatchRequest(
                    text = note.text,
                    projectKey = projectKey
                )
            )
            // The note is deleted only after dispatchTodo succeeds. If the request fails, the note
            // stays so it can be retried.
            store.removeNote(noteId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun listProjects(): List<Project> =
        try {
            api.listProjects()
        } catch (e: Exception) {
            emptyList()
        }
}
