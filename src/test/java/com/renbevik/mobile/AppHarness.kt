package com.renbevik.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Rule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.io.File
import stub.StubServer

// Test helpers: the server stand-in on the sample state, and the taps a person makes in the app.

fun startStubServer(): StubServer = StubServer(File("stubs/server/state.json").readText()).start()

/** Waits until a node with [text] exists, scrolling the screen's list to it when there is one. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitForNode(hasText(text, substring = true) or hasContentDescription(text), timeoutMs)

fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) {
            runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }
            onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }
}

/** Clicks the enabled clickable node that shows exactly [text] (or is described by it). */
fun ComposeTestRule.tap(text: String) {
    val matcher = (hasText(text) or hasContentDescription(text)) and hasClickAction() and isEnabled()
    waitForNode(matcher)
    val node = onNode(matcher)
    // Through its click action, so a button below a sheet's fold is reached as well.
    runCatching { node.performScrollTo() }
    node.performSemanticsAction(SemanticsActions.OnClick)
}

fun ComposeTestRule.type(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
}

/** Saves server URL and PAT through the settings tab, then goes back to the dashboard. */
fun ComposeTestRule.saveSettings(url: String, pat: String) {
    tap("설정")
    type("서버 URL", url)
    type("PAT", pat)
    tap("저장")
    tap("홈")
}

/** Waits for a condition that background work makes true, running what is posted to the main looper meanwhile. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** Moves a terminal of the stand-in through its control path, as the desktop would. */
fun StubServer.setTab(tabId: String, state: String) {
    val put = java.net.URL("$baseUrl/stub/tabs/$tabId").openConnection() as java.net.HttpURLConnection
    put.requestMethod = "PUT"
    put.doOutput = true
    put.outputStream.use { it.write("""{"state":"$state"}""".toByteArray()) }
    check(put.responseCode == 200) { "stub answered ${put.responseCode}" }
}

/** The texts a widget's views show, list rows included (Robolectric lays out no list rows itself). */
fun widgetTexts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is AdapterView<*> -> (0 until (view.adapter?.count ?: 0)).flatMap { widgetTexts(view.adapter.getView(it, null, view)) }
    is ViewGroup -> (0 until view.childCount).flatMap { widgetTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The app started on its host, with the server stand-in on the sample state beside it. */
abstract class AppOnStub {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected val server = startStubServer()

    @After
    fun stopServer() = server.stop()
}
