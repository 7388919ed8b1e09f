package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.ProjectDocs
import com.renbevik.mobile.data.model.TodoDocument
import kotlin.coroutines.cancellation.CancellationException

/**
 * Keeps no state of its own; each call delegates to realtimeRepository.
 */
class ProjectRepository(
  private val realtimeRepository: RealtimeRepository,
) {
  /**
   * Errors come back as Result.failure instead of being thrown; coroutine cancellation is rethrown.
   */
  suspend fun loadTodo(repoKey: String): Result<TodoDocument> =
    runCatching { realtimeRepository.loadTodoDocument(repoKey) }.onFailure { if (it is CancellationException) throw it }
  /**
   * Like loadTodo, this rethrows a CancellationException from onFailure, so cancelling the
   * caller's coroutine still propagates instead of becoming a failed Result.
   */
  suspend fun loadDocs(repoKey: String): Result<ProjectDocs> =
    runCatching { realtimeRepository.loadProjectDocs(repoKey) }.onFailure { if (it is CancellationException) throw it }
}
