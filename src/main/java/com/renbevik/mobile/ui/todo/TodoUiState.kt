package com.renbevik.mobile.ui.todo

import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.TodoItem

data class TodoUiState(
    val inbox: List<TodoItem> = emptyList(),
    val byRepo: Map<String, List<TodoItem>> = emptyMap(),
    val projects: List<Project> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val quickSaveSuccess: Boolean = false,
)
