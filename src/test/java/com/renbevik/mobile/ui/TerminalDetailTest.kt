/*
 * Exercises a terminal detail screen that has an open question. Approving disables the reject
 * button and reports injection, and the state turns to WORKING. Reading the screen shows the
 * cleaned content. A typed command is then sent and appears on the next read.
 */
package com.renbevik.mobile.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.renbevik.mobile.AppOnStub
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalDetailTest : AppOnStub() {
    @Test
    fun answersAskingReadsTheScreenAndSendsACommand() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("migrate db")
        compose.waitForText("마이그레이션을 실행할까요? (y/n)")
        // The stand-in injects only when the asking id and instance match the open question.
        compose.tap("승인")
        // Checked right after the approve tap, before the injection result text is waited for.
        compose.onNode(hasText("거부") and hasClickAction()).assertIsNotEnabled()
        compose.waitForText("승인: 주입됨 ✓")
        compose.waitForText("WORKING")
        compose.tap("터미널 화면 읽기")
        compose.waitForText("> (approve)")
        // The window titles around the first line go, the line itself stays.
        compose.waitForText("Migration 0042 adds table todos.")

        // Selects the command field by excluding the node described as "x"; an emptied field must
        // leave the send button disabled.
        val field = compose.onNode(hasSetTextAction() and !hasContentDescription("x"))
        field.performTextReplacement("")
        compose.onNode(hasContentDescription("전송")).assertIsNotEnabled()
        field.performTextReplacement("테스트 명령")
        compose.tap("전송")
        compose.waitForText("주입됨 ✓")
        compose.tap("터미널 화면 읽기")
        compose.waitForText("> 테스트 명령")
    }
}
