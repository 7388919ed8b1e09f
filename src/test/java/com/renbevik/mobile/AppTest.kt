/*
 * Starts the app beside the stub server, checks it opens on the home screen offline, then saves
 * URL and PAT and waits for live data.
 */
package com.renbevik.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest : AppOnStub() {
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
