/*
 * Holds user fields read from same-named JSON keys; each has a default.
 */
package com.renbevik.mobile.data.api

data class CurrentUser(
    val id: Long = 0,
    val username: String = "",
    val email: String = "",
)
