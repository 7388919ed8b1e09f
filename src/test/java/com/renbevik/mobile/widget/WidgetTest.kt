/*
 * Runs the Glance widget through Robolectric's AppWidgetManager shadow against a stub server. The
 * app's updater stores a snapshot once connected, and the test then broadcasts an update for a
 * bound widget id and reads the rendered texts. Next it changes one tab on the server and waits
 * for the rows to reorder. Finally it clicks the first clickable view, which must start
 * MainActivity with the open-dashboard action.
 */
package com.renbevik.mobile.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.renbevik.mobile.MainActivity
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.setTab
import com.renbevik.mobile.startStubServer
import com.renbevik.mobile.widgetTexts
import com.renbevik.mobile.waitFor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<OkyApplication>()

    /**
     * Depth-first search for the first view with a click listener; AdapterView children are list
     * rows, so they are not searched.
     */
    private fun firstClickable(view: View): View? = when {
        view.hasOnClickListeners() -> view
        view is ViewGroup && view !is AdapterView<*> -> (0 until view.childCount).firstNotNullOfOrNull { firstClickable(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the main looper with its clock moving, as Glance's session works on the main thread. */
    private fun idleUntil(condition: () -> Boolean) = waitFor(20_000) {
        // Each check advances the main looper by one second of its clock, so delayed work posted
        // to the main thread can run between polls.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        condition()
    }

    @Test
    fun updaterRendersTheSnapshotAndATapOpensTheDashboard() {
        // Glance runs its widget sessions as WorkManager work, so a test WorkManager has to exist
        // before any update is sent.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Robolectric's reapply keeps a list's first rows (a launcher's sets them again): inflate each update afresh.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val provider = ComponentName(app, OkyWidgetReceiver::class.java)
        // Registers the receiver as an installed provider with Glance's loading layout as its
        // initial layout, so widget id 7 can be bound to it.
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider; initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout })
        val widgetId = 7
        manager.bindAppWidgetId(widgetId, provider)

        val server = startStubServer()
        try {
            runBlocking { app.container.settingsStore.save(server.baseUrl, "oky_pat_sample") }
            // The updater stores a snapshot once connected; the widget, added now, renders it.
            waitFor { runBlocking { WidgetSnapshotStore.load(app) }?.tabs?.isNotEmpty() == true }
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
            idleUntil { manager.getViewFor(widgetId)?.let { "▣" in widgetTexts(it) } == true }
            val widget = manager.getViewFor(widgetId)
            // Online computers only: four squares for studio-pc's terminals, rows by state then newest.
            val shown = widgetTexts(widget)
            assertEquals(listOf("OKY", "▣", "▣", "▣", "▣", "↻"), shown.take(6))
            assertTrue(shown[6], Regex("\\d\\d:\\d\\d:\\d\\d").matches(shown[6]))
            // A row title is taken to be any text that comes directly after a "*" text.
            fun rows(texts: List<String>) = texts.filterIndexed { i, _ -> i > 0 && texts[i - 1] == "*" }
            assertEquals(listOf("build api", "migrate db", "write docs", "shell"), rows(shown))

            // The running session follows the updater's next snapshot (past its 3 s throttle).
            Thread.sleep(3_000)
            server.setTab("t-build", "done")
            // Once build api turns done, migrate db moves ahead of it while the last two rows keep
            // their places.
            idleUntil { rows(widgetTexts(manager.getViewFor(widgetId))) == listOf("migrate db", "build api", "write docs", "shell") }

            firstClickable(manager.getViewFor(widgetId))!!.performClick()
            // nextStartedActivity yields the intent the click launched, whose action identifies
            // the dashboard request.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity.ACTION_OPEN_DASHBOARD, started.action)
        } finally {
            server.stop()
        }
    }
}
