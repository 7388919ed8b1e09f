package com.renbevik.mobile.ui.dashboard

internal val WORKING_STATES: Set<String> = setOf("working", "compacting")

/**
 * Built from WORKING_STATES, so adding a working state also adds it here.
 */
internal val CAPTURE_TRANSITION_STATES: Set<String> =
    WORKING_STATES + setOf("asking", "done", "idle")

/**
 * Unknown statuses are shown as-is; a null errCode adds no suffix.
 */
internal fun injectResultLabel(status: String, errCode: String?) = when (status) {
    "accepted", "delivered" -> "전달됨 — 주입 확인 대기"
    "injected" -> "주입됨 ✓"
    "rejected" -> "거부됨" + (errCode?.let { " ($it)" } ?: "")
    "failed" -> "실패" + (errCode?.let { " ($it)" } ?: "")
    "expired" -> "만료됨"
    else -> status
}
