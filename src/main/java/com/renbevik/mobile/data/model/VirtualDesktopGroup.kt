/*
 * Groups terminal rows under one named, ordered, possibly focused virtual desktop.
 */
package com.renbevik.mobile.data.model

data class VirtualDesktopGroup(
    val id: String,
    val name: String,
    val order: Int,
    val isFocused: Boolean,
    val terminals: List<TabRow>,
)
