package com.renbevik.mobile

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer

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

        // Saving another server while connected moves every loop over to it.
        val second = StubServer(File("stubs/server/state.json").readText().replace("작업실", "사무실")).start()
        try {
            compose.saveSettings(second.baseUrl, "oky_pat_sample")
            compose.waitForText("사무실", 5_000)
            val seen = server.requests.get()
            Thread.sleep(7_000) // longer than the busy poll interval
            assertEquals(seen, server.requests.get())
        } finally {
            second.stop()
        }
    }
}
