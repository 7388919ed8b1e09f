/*
 * Pairs an optional terminal row with a detail phase that defaults to Loading.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow

data class TerminalDetailUiState(
    val terminal: TabRow? = null,
    val phase: DetailPhase = DetailPhase.Loading,
)
