package com.renbevik.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppOnStub() {
    @Test
    fun rejectedTokenShowsLoginAndDeviceKeyIsExchangedForSession() {
        compose.saveSettings(server.baseUrl, "not-a-token")
        compose.waitForText("서버가 토큰을 거부했습니다")
        // The stand-in answers a raw device key with 401: only the exchanged session gets in.
        compose.type("PAT", "goky_dev_sample")
        compose.tap("로그인")
        compose.waitForText("실시간 연결됨")
        compose.waitForText("작업실")
    }
}
