/*
 * Checks the home dashboard against the stub data on a screen tall enough that every row is
 * composed. Channel, offline age, runtime, document and feed texts must appear, terminal rows must
 * follow a fixed state order, and tapping a computer opens its detail screen.
 */
package com.renbevik.mobile.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import com.renbevik.mobile.AppOnStub
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitForText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough to hold every row at once
class DashboardTest : AppOnStub() {
    @Test
    fun showsComputersSortedTerminalsStatsFeedAndOpensAComputer() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.waitForText("#메인")
        compose.waitForText("Offline · 2시간 전")
        compose.waitForText("3시간 30분")
        compose.waitForText("docs/api.md")
        compose.waitForText("SSE 재연결 백오프 수정")
        // Asking first, then working, then done; the offline computer's tab shows as offline.
        val states = compose.onAllNodes(hasText("· Desktop ", substring = true))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        // Every text containing '· Desktop ' is read in composition order, so this list fixes both
        // which state labels appear and their order, with the offline computer's tab last.
        assertEquals(listOf("ASKING", "WORKING", "DONE", "IDLE", "OFFLINE"), states)
        compose.tap("작업실")
        compose.waitForText("★ Desktop 1")
    }
}
