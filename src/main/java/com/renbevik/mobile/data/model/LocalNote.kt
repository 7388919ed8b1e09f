/*
 * Holds a locally stored note, optionally tied to a project, with a dispatched flag.
 */
package com.renbevik.mobile.data.model

data class LocalNote(
    val id: String,
    val text: String,
    val createdAt: Long,
    val projectKey: String? = null,
    val dispatched: Boolean = false,
)
