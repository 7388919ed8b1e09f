package com.renbevik.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = startStubServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun startsOnHomeThenConnectsWithSavedSettings() {
        compose.waitForText("OKY · 홈")
        compose.waitForText("오프라인")
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.waitForText("실시간 연결됨")
        compose.waitForText("작업실")
        compose.waitForText("migrate db")
    }
}
