package com.renbevik.mobile.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

class OkyWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snapshot = loadOrFetch(context)
        provideContent { WidgetRoot(snapshot) }
    }

    private suspend fun loadOrFetch(context: Context): WidgetSnapshot {
        val cached = WidgetSnapshotStore.load(context)
        val now = System.currentTimeMillis()
        // Cache fresh (<60s): use it without a network call.
        if (cached != null && now - cached.updatedAtMs < 60_000L) return cached
        val fresh = WidgetDataFetcher.fetch(context)
        // A failed fetch keeps the last snapshot, even if it is stale; the logged-out fallback is
        // used only when nothing was ever cached.
        if (fresh == null) return cached ?: WidgetSnapshot(logged = false)
        WidgetSnapshotStore.save(context, fresh)
        return fresh
    }
}
