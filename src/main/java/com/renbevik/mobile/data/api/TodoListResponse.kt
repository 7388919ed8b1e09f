package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class TodoListResponse(
    val inbox: List<TodoItem>,
    @SerializedName("by_repo") val byRepo: Map<String, List<TodoItem>>,
)
