/*
 * Gson model of a project with its key, name, primary_repo, repo list and optional items, plus
 * display fields named through SerializedName.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class Project(
    val key: String,
    val name: String,
    @SerializedName("primary_repo") val primaryRepo: String,
    val repos: List<String>,
    val items: List<ProjectItem>? = null,
    val icon: String = "",
    @SerializedName("accent_color") val accentColor: String = "",
    @SerializedName("sort_order") val sortOrder: Int = 0
)
