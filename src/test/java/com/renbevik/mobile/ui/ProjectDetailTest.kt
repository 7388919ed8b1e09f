/*
 * Walks a project's detail screen: ideas grouped under section headers, an idea's date and
 * multi-line body, and the docs tab with its file count and order. It ends by switching to a
 * repository for which the server's reply shows as an HTTP 404 text.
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
@Config(qualifiers = "w400dp-h1400dp") // tall enough to hold every idea at once
class ProjectDetailTest : AppOnStub() {
    @Test
    fun showsIdeasBySectionDocsNewestFirstAndSwitchesRepo() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("프로젝트")
        compose.tap("🛰 OKY")
        compose.waitForText("푸시 재시도")
        compose.waitForText("2026-12-01 09:30")
        compose.waitForText("실패한 푸시를 다시 보낸다\n최대 3회")
        // hasText with an empty substring matches every node carrying text, so this collects all
        // visible texts in tree order. Nodes without a Text property contribute an empty list
        // instead of throwing.
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        val order = listOf("아이디어", "푸시 재시도", "대시보드 캐시", "구현 중", "세션 토큰 갱신", "완료", "SSE 하트비트")
        // The first 아이디어 is the tab chip above the list.
        assertEquals(order, texts.filter { it in order }.drop(1))

        compose.tap("문서")
        compose.waitForText("문서 3개")
        val docs = compose.onAllNodes(hasText(".md", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        // The expected order is not alphabetical, so the assertion checks the app's own document
        // sort rather than a name sort.
        assertEquals(listOf("setup.md", "api.md", "deploy.md"), docs)

        compose.tap("oky-mobile")
        compose.waitForText("HTTP 404")
    }
}
