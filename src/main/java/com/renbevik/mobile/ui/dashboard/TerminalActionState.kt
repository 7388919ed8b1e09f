/*
 * Tracks whether an injection is running and its optional result text.
 */
package com.renbevik.mobile.ui.dashboard

data class TerminalActionState(
    val injecting: Boolean = false,
    val injectResult: String? = null,
)
