/*
 * Opens a computer from the home screen and checks its desktop list and count line. It saves an
 * alias and sees it shown, then opens a terminal and taps the '스튜디오 · Desktop 2' link back to the
 * same computer. A single back press afterwards must reach the home title, which only holds if the
 * computer screen was not pushed a second time.
 */
package com.renbevik.mobile.ui

import com.renbevik.mobile.AppOnStub
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.tap
import com.renbevik.mobile.type
import com.renbevik.mobile.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComputerDetailTest : AppOnStub() {
    @Test
    fun showsDesktopsSavesAliasAndOpensTerminalsWithoutStacking() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("작업실")
        compose.waitForText("★ Desktop 1")
        compose.waitForText("1/1/4")
        compose.type("별칭", "스튜디오")
        compose.tap("저장")
        compose.waitForText("스튜디오")

        compose.tap("write docs")
        compose.waitForText("Claude Remote Control")
        // Back to the same computer pops the terminal instead of stacking a second computer.
        compose.tap("스튜디오 · Desktop 2")
        compose.waitForText("★ Desktop 1")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("OKY · 홈")
    }
}
