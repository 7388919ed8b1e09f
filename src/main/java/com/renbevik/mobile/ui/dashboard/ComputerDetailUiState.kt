package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.ComputerGroup
import com.renbevik.mobile.data.model.VirtualDesktopGroup

// ─── UI State ─────────────────────────────────────────────────────────────────

data class ComputerDetailUiState(
    val computer: ComputerGroup? = null,
    val vdGroups: List<VirtualDesktopGroup> = emptyList(),
    val phase: DetailPhase = DetailPhase.Loading,
)
