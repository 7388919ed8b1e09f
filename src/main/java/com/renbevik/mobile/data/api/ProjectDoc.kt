/*
 * Holds a path, a name and lastModified, which is 0 unless given.
 */
package com.renbevik.mobile.data.api

data class ProjectDoc(
    val path: String,
    val name: String,
    val lastModified: Long = 0
)
