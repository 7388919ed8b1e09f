/*
 * Pins the text and color rules used by terminal screens: elapsed-time wording per state,
 * connection labels and colors, command and launch result texts, and cleanup of raw terminal
 * output for reading. The elapsed-time calls all take the same fixed instant as now, so their
 * results do not depend on the test's clock.
 */
package com.renbevik.mobile.ui.common

import com.renbevik.mobile.ui.dashboard.injectResultLabel
import com.renbevik.mobile.ui.dashboard.launchErrorText
import com.renbevik.mobile.ui.dashboard.launchStatusText
import com.renbevik.mobile.ui.terminal.readableTerminalContent
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class TerminalUiRulesTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    @Test
    fun elapsedTimeShowsTwoUnitsPerStateAndHidesOldOrInactive() {
        // 125 s reads as 2분 5초, and 3725 s (1 h 2 min 5 s) keeps only its two largest units. Done
        // is shown as an age. A start in the future gives 0초. More than seven days (604 801 s), an
        // idle state, or a null start all give an empty text.
        assertEquals("2분 5초", liveElapsed("working", now.minusSeconds(125), now))
        assertEquals("1시간 2분 대기", liveElapsed("asking", now.minusSeconds(3725), now))
        assertEquals("1일 전", liveElapsed("done", now.minusSeconds(90_000), now))
        assertEquals("0초", liveElapsed("compacting", now.plusSeconds(30), now))
        assertEquals("", liveElapsed("working", now.minusSeconds(604_801), now))
        assertEquals("", liveElapsed("idle", now.minusSeconds(60), now))
        assertEquals("", liveElapsed("working", null, now))
    }

    @Test
    fun connectionLabels() {
        // Stale appends the given age after its label, while online and gone ignore the age text
        // passed in.
        assertEquals("Online", connStateLabel("online", "방금 전"))
        assertEquals("연결 불안정 · 3분 전", connStateLabel("stale", "3분 전"))
        assertEquals("Offline", connStateLabel("gone", " "))
        assertEquals(TealColor, "online".connStateColor())
        assertEquals(DimColor, "gone".connStateColor())
        assertEquals("WORKING", "compacting".terminalStateLabel())
        assertEquals(IdleColor, "unknown".terminalStateColor())
    }

    @Test
    fun commandAndLaunchResultTexts() {
        assertEquals("전달됨 — 주입 확인 대기", injectResultLabel("delivered", null))
        assertEquals("거부됨 (asking_mismatch)", injectResultLabel("rejected", "asking_mismatch"))
        assertEquals("실패", injectResultLabel("failed", null))
        assertEquals("queued", injectResultLabel("queued", "x"))
        assertEquals("처리 중… (queued)", launchStatusText("queued"))
        assertEquals("네트워크 오류로 요청하지 못했습니다.", launchErrorText("network", "failed"))
        assertEquals("상태: expired", launchErrorText("", "expired"))
        assertEquals("알 수 없는 오류", launchErrorText("", " "))
        assertEquals("오류: boom", launchErrorText("boom", "failed"))
    }

    @Test
    fun terminalContentIsCleanedForReading() {
        // The raw text mixes color escapes, a CRLF, a tab, trailing spaces, four newlines in a
        // row, a 40-character rule of = and an 11-character rule of -. The expected output has the
        // escapes and trailing spaces gone and the tab as four spaces. The blank run is cut to one
        // line, the = rule becomes eight box-drawing characters, and the - rule stays as it is.
        val raw = "\u001B[32mok\u001B[0m\r\n\tindented   \n\n\n\n" + "=".repeat(40) + "\n" + "-".repeat(11) + "\n"
        assertEquals("ok\n    indented\n\n────────\n-----------", readableTerminalContent(raw))
    }
}
