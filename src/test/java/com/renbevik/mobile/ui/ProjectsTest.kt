/*
 * Tests reordering the project list. It checks the initial sort order, then a saved move that
 * survives a refresh, then a cancelled move that leaves the order unchanged. Last, a save
 * attempted after the server stops must show a connection error and keep the previously saved
 * order.
 */
package com.renbevik.mobile.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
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
@Config(qualifiers = "w400dp-h1400dp") // tall enough to hold every project at once
class ProjectsTest : AppOnStub() {
    /**
     * Reads the three project labels in composition order; the tall screen lays out all three, so
     * the result is the full order.
     */
    private fun order(): List<String> = compose.onAllNodes(hasText("🛰 OKY") or hasText("📝 노트") or hasText("🛠 인프라"))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }

    /**
     * Clicks the first ▼ control; in the assertions below this swaps the first and second
     * projects.
     */
    private fun moveFirstDown() = compose.onAllNodes(hasText("▼")).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun listsInSortOrderAndSavesOrCancelsOrFailsAReorder() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("프로젝트")
        compose.waitForText("🛠 인프라")
        assertEquals(listOf("🛰 OKY", "📝 노트", "🛠 인프라"), order())

        compose.tap("순서 편집")
        moveFirstDown()
        compose.tap("저장")
        compose.waitForText("새로고침")
        compose.tap("새로고침")
        compose.waitForIdle()
        assertEquals(listOf("📝 노트", "🛰 OKY", "🛠 인프라"), order())

        compose.tap("순서 편집")
        moveFirstDown()
        compose.tap("취소")
        compose.waitForText("새로고침")
        assertEquals(listOf("📝 노트", "🛰 OKY", "🛠 인프라"), order())

        server.stop()
        compose.tap("순서 편집")
        moveFirstDown()
        compose.tap("저장")
        compose.waitForText("Failed to connect")
        // The failed save must leave the order saved earlier, not the edited one still held by the
        // editor.
        assertEquals(listOf("📝 노트", "🛰 OKY", "🛠 인프라"), order())
    }
}
