package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.SyncSource

/**
 * Pairs the current millisecond time with the last sync's time and source.
 */
internal data class SyncMeta(
    val nowMs: Long,
    val lastSyncAt: Long,
    val lastSyncSource: SyncSource,
)
