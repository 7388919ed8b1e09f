/*
 * Copies the loading flag, the clock and the last sync details from a SyncMeta onto a dashboard
 * state.
 */
package com.renbevik.mobile.ui.dashboard

internal fun DashboardState.withSync(
    loading: Boolean,
    meta: SyncMeta,
): DashboardState =
    copy(
        loading = loading,
        nowMs = meta.nowMs,
        lastSyncAt = meta.lastSyncAt,
        lastSyncSource = meta.lastSyncSource,
    )
