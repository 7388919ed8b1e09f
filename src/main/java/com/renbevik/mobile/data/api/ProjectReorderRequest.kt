/*
 * Data holder wrapping one ordered list of key strings, compared by value.
 */
package com.renbevik.mobile.data.api

data class ProjectReorderRequest(
    val keys: List<String>
)
