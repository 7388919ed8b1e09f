/*
 * One feed entry with kind, project key and category; confidence defaults to 0 in Kotlin
 * construction.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class FeedItem(
    val kind: String,
    @SerializedName("project_key") val projectKey: String,
    val text: String,
    val category: String,
    val confidence: Float = 0f,
    @SerializedName("occurred_at") val occurredAt: String
)
