package com.renbevik.mobile.widget

import android.appwidget.AppWidgetHostView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.startStubServer
import com.renbevik.mobile.widgetTexts
import com.renbevik.mobile.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetCacheTest {
    private val app = ApplicationProvider.getApplicationContext<OkyApplication>()

    /** What the widget shows now, through provideGlance (the terminal list's rows aside). */
    private fun render(): List<String> = runBlocking {
        val host = AppWidgetHostView(app)
        host.updateAppWidget(OkyWidget().compose(app, size = DpSize(320.dp, 200.dp)))
        widgetTexts(host)
    }

    /** Caches a snapshot of one terminal and no desktops, taken [ageMs] ago; returns its clock. */
    private fun cache(ageMs: Long): String = runBlocking {
        val snapshot = WidgetSnapshot(tabs = listOf(WidgetTab("working", "캐시 탭")), connected = true, updatedAtMs = System.currentTimeMillis() - ageMs)
        WidgetSnapshotStore.save(app, snapshot)
        snapshot.updatedClockDisplay()
    }

    @Test
    fun freshCacheIsShownOtherwiseFetchedWithDeviceKeyAndRejectedKeysLogOut() {
        val server = startStubServer()
        try {
            runBlocking { app.container.settingsStore.save(server.baseUrl, "goky_dev_sample") }
            // The app's own updater writes the same cache: let it connect, then send it to the
            // background, where its next fetch is 30 s away.
            val repository = app.container.realtimeRepository
            waitFor { repository.connectionState.value == ConnectionState.Connected && repository.dashDeviceCards.value.isNotEmpty() }
            repository.setForeground(false)
            Thread.sleep(7_000)

            var clock = cache(ageMs = 30_000)
            assertEquals(listOf("OKY", "↻", clock), render())
            cache(ageMs = 61_000)
            // Fetched through the exchanged session: studio-pc's four terminals as squares.
            assertEquals(4, render().count { it == "▣" })

            clock = cache(ageMs = 61_000)
            server.stop()
            assertEquals(listOf("OKY", "↻", clock), render())
        } finally {
            server.stop()
        }
        val rejecting = startStubServer()
        try {
            runBlocking { app.container.settingsStore.save(rejecting.baseUrl, "goky_dev_unknown") }
            waitFor { app.container.realtimeRepository.connectionState.value == ConnectionState.Unauthenticated }
            Thread.sleep(1_000) // the updater's own logged-out snapshot goes first
            cache(ageMs = 61_000)
            assertEquals(listOf("OKY", "로그인 필요"), render())
        } finally {
            rejecting.stop()
        }
    }
}
