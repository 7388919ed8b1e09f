package com.renbevik.mobile.data.model

enum class EffectiveState {
    Active,
    Stale,
    Offline;

    /**
     * Matching is exact and case-sensitive, so "Offline" or " offline" maps to Active.
     */
    companion object {
        /** Maps the server's raw state string; unknown or missing values count as [Active]. */
        fun from(raw: String?): EffectiveState = when (raw) {
            "offline" -> Offline
            "active" -> Active
            "stale" -> Stale
            else -> Active
        }
    }
}
