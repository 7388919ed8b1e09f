package com.renbevik.mobile.ui.dashboard

// ─── Asking Action State ──────────────────────────────────────────────────────

data class AskingActionState(
    val askingId: String,
    val action: String? = null,
    val inFlight: Boolean = false,
    val result: String? = null,
)
