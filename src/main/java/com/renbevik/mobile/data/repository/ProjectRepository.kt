package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.ProjectDocs
import com.renbevik.mobile.data.model.TodoDocument

class ProjectRepository(
  private val realtimeRepository: RealtimeRepository,
) {
  /**
   * Errors, including coroutine cancellation, come back as Result.failure instead of being thrown.
   */
  suspend fun loadTodo(repoKey: String): Result<TodoDocument> =
    runCatching { realtimeRepository.loadTodoDocument(repoKey) }
  suspend fun loadDocs(repoKey: String): Result<ProjectDocs> =
    runCatching { realtimeRepository.loadProjectDocs(repoKey) }
}
