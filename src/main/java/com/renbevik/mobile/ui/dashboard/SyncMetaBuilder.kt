/*
 * Packs the clock and sync fields into one SyncMeta for combine.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.SyncSource

internal fun syncMeta(nowMs: Long, lastSyncAt: Long, source: SyncSource) =
    SyncMeta(nowMs, lastSyncAt, source)
