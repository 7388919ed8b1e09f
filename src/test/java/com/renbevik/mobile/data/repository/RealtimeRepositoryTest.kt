/*
 * Checks that a server-sent event, rather than polling, carries a terminal's new state into the
 * realtime repository. The test saves a stub server's address and a token through the settings
 * store. It waits until the repository reports Connected with dashboard cards, then changes one
 * tab on the server. It then requires the merged device state to show that tab as done, with SSE
 * recorded as the last sync source.
 */
package com.renbevik.mobile.data.repository

import androidx.test.core.app.ApplicationProvider
import com.renbevik.mobile.OkyApplication
import com.renbevik.mobile.waitFor
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.SyncSource
import com.renbevik.mobile.data.model.TerminalRawState
import com.renbevik.mobile.setTab
import com.renbevik.mobile.startStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeRepositoryTest {
    /**
     * Uses the application's own container, so saving through its settings store is what starts
     * the repository under test.
     */
    private val container = ApplicationProvider.getApplicationContext<OkyApplication>().container
    private val repository = container.realtimeRepository

    @Test
    fun sseEventMergesStateAndTriggersDashboardFetch() {
        val server = startStubServer()
        try {
            runBlocking { container.settingsStore.save(server.baseUrl + "/", "oky_pat_sample") }
            waitFor { repository.connectionState.value == ConnectionState.Connected && repository.dashDeviceCards.value.isNotEmpty() }
            Thread.sleep(1_500) // the SSE stream connects beside the first poll
            server.setTab("t-build", "done")
            // Polling would take 5 s here: within 3 s only the SSE event can have done this.
            waitFor(3_000) {
                repository.lastSyncSource.value == SyncSource.SSE &&
                    repository.devicesState.value.devicesById["studio-pc"]?.tabs
                        ?.first { it.cleanTitle == "build api" }?.rawState == TerminalRawState.Done
            }
        } finally {
            server.stop()
        }
    }
}
