package com.renbevik.mobile.data.model

/**
 * Keeps the unparsed source text alongside the ideas parsed from it.
 */
data class TodoDocument(
    val repoKey: String,
    val branch: String,
    val raw: String,
    val ideas: List<ProjectIdea>,
)
