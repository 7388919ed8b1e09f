package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.OkyApi
import com.renbevik.mobile.data.api.RetrofitClient
import com.renbevik.mobile.data.api.TodoCreateRequest
import com.renbevik.mobile.data.api.TodoItem
import com.renbevik.mobile.data.api.TodoListResponse
import com.renbevik.mobile.data.api.TodoQuickRequest
import com.renbevik.mobile.data.api.TodoUpdateRequest

class TodoRepository(
    private val serverUrl: String,
    private val pat: String,
) {
    @Volatile private var _api: OkyApi? = null

    val isConfigured: Boolean get() = pat.isNotBlank() && serverUrl.isNotBlank()

    private suspend fun api(): OkyApi {
        _api?.let { return it }

        // goky_dev_ PAT → Session 토큰으로 교환 시도, 실패 시 PAT 그대로 사용
        val sessionToken = if (pat.startsWith("goky_dev_")) {
            // A bootstrap client authenticated with the raw PAT is used only to request a session
            // token.
            try {
                val bootstrap = RetrofitClient.create(serverUrl, pat)
                bootstrap.createSession().sessionToken
            } catch (_: Exception) {
                pat
            }
        } else {
            pat
        }

        val okyApi = RetrofitClient.create(serverUrl, sessionToken)
        _api = okyApi
        return okyApi
    }

    /**
     * Any exception from building the client or making the call is captured into the returned
     * Result.
     */
    suspend fun list(): Result<TodoListResponse> = runCatching { api().listTodos() }

    suspend fun quickCreate(text: String): Result<TodoItem> {
        if (!isConfigured) return Result.failure(Exception("서버 URL과 PAT를 먼저 설정해주세요"))
        return runCatching {
            api().quickTodo(TodoQuickRequest(text.trim()))
        }
    }

    suspend fun create(text: String, body: String = "", repoKey: String? = null): Result<TodoItem> {
        if (!isConfigured) return Result.failure(Exception("서버 URL과 PAT를 먼저 설정해주세요"))
        return runCatching {
            // Only the title text is trimmed; body is sent unchanged.
            api().createTodo(TodoCreateRequest(text.trim(), body, repoKey = repoKey))
        }
    }

    suspend fun updateStatus(id: String, status: String): Result<TodoItem> {
        return runCatching {
            api().updateTodo(id, TodoUpdateRequest(status = status))
        }
    }

    suspend fun assignRepo(id: String, repoKey: String): Result<TodoItem> {
        return runCatching {
            api().updateTodo(id, TodoUpdateRequest(repoKey = repoKey))
        }
    }

    suspend fun delete(id: String): Result<Unit> {
        return runCatching { api().deleteTodo(id) }
    }
}
