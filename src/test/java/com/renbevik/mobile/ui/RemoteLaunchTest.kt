/*
 * Launches a terminal from the home screen's launch dialog. The submit button stays disabled until
 * a repository is picked. A successful launch shows a confirmation and then the new terminal row.
 * A second launch after the server stops shows the network error text.
 */
package com.renbevik.mobile.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import com.renbevik.mobile.AppOnStub
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitForText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLaunchTest : AppOnStub() {
    @Test
    fun launchesATerminalThenReportsANetworkFailure() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.waitForText("작업실")
        compose.tap("+ 터미널")
        // The only online computer is chosen; without a repo nothing can be submitted.
        compose.onNode(hasText("터미널 생성")).assertIsNotEnabled()
        compose.tap("notes")
        compose.onNode(hasText("터미널 생성")).assertIsEnabled()
        compose.tap("터미널 생성")
        compose.waitForText("데탑에서 터미널을 시작했습니다")
        compose.tap("확인")
        compose.waitForText("claude · notes")

        // With the server stopped, the same request fails at the connection, and the app reports
        // it with its network error wording.
        server.stop()
        compose.tap("+ 터미널")
        compose.tap("notes")
        compose.tap("터미널 생성")
        compose.waitForText("네트워크 오류로 요청하지 못했습니다.")
    }
}
