package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.SyncSource

/**
 * Private to this file. Pairs the current millisecond time with the last sync's time and source.
 */
private data class SyncMeta(
    val nowMs: Long,
    val lastSyncAt: Long,
    val lastSyncSource: SyncSource,
)
