/*
 * Asks the view model to refresh a tab's latest capture as dashboard states arrive. Early
 * emissions seed per-tab state and load each tab's capture once. Once data has arrived, later
 * emissions refresh only on certain state transitions.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.model.TabRow
import kotlinx.coroutines.flow.FlowCollector

// Diff previous vs current tab state to fire capture refresh
// on transitions. We watch allTabRows directly.
internal class DashboardStateCollector(
    private val viewModel: DashboardViewModel,
) : FlowCollector<DashboardState> {
    private var initialized = false
    private val lastMeaningfulState = mutableMapOf<String, String>()

    override suspend fun emit(dashboard: DashboardState) {
        // Rows lacking a tab id, short id, or any non-blank title are skipped.
        val rows = dashboard.allTabRows.filter { row ->
            row.tabId.isNotBlank() && row.okyShortId.isNotBlank() && row.rawTitle.ifBlank { row.baseTitle }.ifBlank { row.cleanTitle }.isNotBlank()
        }
        if (!initialized) {
            // Seed map; fetch the capture once for each tab not loaded yet
            for (tab in rows) {
                if (tab.state in CAPTURE_TRANSITION_STATES) lastMeaningfulState[tab.tabId] = tab.state
                if (viewModel.latestCaptureLoaded.add(tab.tabId)) viewModel.refreshLatestCapture(tab)
            }
            // Seeding repeats on every emission until one has data, so empty early states don't
            // end it.
            if (dashboard.hasData) initialized = true
            return
        }
        for (tab in rows) {
            if (tab.state !in CAPTURE_TRANSITION_STATES) continue
            val prev = lastMeaningfulState[tab.tabId]
            // Moving between two working states, or repeating a state, triggers no refresh.
            val workingStart = tab.state in WORKING_STATES && prev !in WORKING_STATES
            val done = tab.state == "done" && prev != "done"
            lastMeaningfulState[tab.tabId] = tab.state
            if (workingStart || done) viewModel.refreshLatestCapture(tab)
        }
    }
}
