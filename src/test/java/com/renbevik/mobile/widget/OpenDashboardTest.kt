/*
 * Checks how MainActivity handles the open-dashboard intent. After the test navigates to a
 * computer, recreating the activity must keep that screen, even though the activity still holds
 * its starting intent. Delivering the same intent again as a new intent must return to the home
 * title.
 */
package com.renbevik.mobile.widget

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.renbevik.mobile.MainActivity
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.startStubServer
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitForText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenDashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStubServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun widgetIntentBringsTheRunningAppBackHome() {
        val open = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(MainActivity.ACTION_OPEN_DASHBOARD)
        // The activity starts with the dashboard intent, so the later recreate sees an intent that
        // was already acted on.
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("작업실")
        compose.waitForText("★ Desktop 1")
        // A recreated activity keeps the intent it was started with, but that is no new request.
        activity.recreate()
        compose.waitForText("★ Desktop 1")
        compose.waitForIdle()
        // waitForIdle lets any navigation triggered by the recreate finish first, so an empty
        // match means home was not shown.
        assertTrue(compose.onAllNodes(hasText("OKY · 홈")).fetchSemanticsNodes().isEmpty())

        activity.newIntent(open)
        compose.waitForText("OKY · 홈")
    }
}
