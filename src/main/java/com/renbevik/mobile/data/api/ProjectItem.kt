/*
 * One project item: a type, a path and title that default to empty, and a nullable url and
 * command.
 */
package com.renbevik.mobile.data.api

data class ProjectItem(
    val type: String,
    val path: String = "",
    val title: String = "",
    val url: String? = null,
    val command: String? = null
)
