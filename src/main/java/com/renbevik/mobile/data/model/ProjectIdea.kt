/*
 * Holds one idea entry with its title, optional date text, body and section.
 */
package com.renbevik.mobile.data.model

data class ProjectIdea(
    val id: String,
    val title: String,
    val dateTime: String = "",
    val body: String,
    val section: IdeaSection,
)
