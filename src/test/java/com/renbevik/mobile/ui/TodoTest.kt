package com.renbevik.mobile.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import com.renbevik.mobile.AppOnStub
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough to hold every todo at once
class TodoTest : AppOnStub() {
    /**
     * Fills the only text field and presses 추가; used both before and after settings are saved.
     */
    private fun quickAdd(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.tap("추가")
    }

    @Test
    fun quickAddsTogglesAssignsAndDeletes() {
        compose.tap("할 일")
        quickAdd("설정 전")
        compose.waitForText("서버 URL과 PAT를 먼저 설정해주세요")

        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("할 일")
        compose.waitForText("위젯 시계 확인")
        compose.waitForText("API 문서 정리")
        quickAdd("새 할 일")
        compose.waitForText("새 할 일")

        compose.tap("새 할 일 완료")
        // assertIsOn throws until the toggle reads as checked, so runCatching turns it into a
        // polling condition.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasContentDescription("새 할 일 완료")).assertIsOn() }.isSuccess }
        // The item moves to the front of the oky-mobile group, then once over to notes.
        for (repo in listOf("oky-mobile", "notes")) {
            compose.tap("새 할 일 레포")
            compose.tap(repo)
            compose.waitUntil(10_000) {
                val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
                // Holds once the new item directly follows the group title in tree order and
                // occurs exactly once, so a copy left behind in the previous group fails it.
                texts.indexOf("새 할 일") == texts.indexOf(repo) + 1 && texts.count { it == "새 할 일" } == 1
            }
        }
        compose.tap("새 할 일 삭제")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("새 할 일")).fetchSemanticsNodes().isEmpty() }
    }
}
