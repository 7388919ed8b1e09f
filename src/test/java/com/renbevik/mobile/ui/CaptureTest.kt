package com.renbevik.mobile.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.renbevik.mobile.MainActivity
import com.renbevik.mobile.saveSettings
import com.renbevik.mobile.tap
import com.renbevik.mobile.waitForText
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough to hold notes and inbox at once
class CaptureTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The port is taken from a throwaway socket and reused, so the server started again mid-test
     * answers at the address the app already saved.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val state = File("stubs/server/state.json").readText()
    private var server = StubServer(state, port).start()

    @After
    fun stopServer() = server.stop()

    /**
     * Replaces the text of the one node with a set-text action and presses the send button; onNode
     * fails if more than one such field is on screen.
     */
    private fun write(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.tap("보내기")
    }

    @Test
    fun sendsQueuesReplaysDocumentsDispatchesAndDeletesNotes() {
        compose.saveSettings(server.baseUrl, "oky_pat_sample")
        compose.tap("캡처")
        write("첫 메모")
        compose.waitForText("저장됨")
        compose.tap("새로고침")
        compose.tap("첫 메모")
        compose.tap("oky-server")
        compose.tap("문서화")
        compose.waitForText("상태: documented · docs/inbox/")
        compose.tap("닫기")

        server.stop()
        write("둘째 메모")
        compose.waitForText("오프라인 — 1개 대기 중")
        server = StubServer(state, port).start()
        write("셋째 메모")
        compose.waitForText("저장됨")
        compose.tap("새로고침")
        compose.waitForText("둘째 메모")

        // Local notes: dispatch one to a project (it becomes a todo there), delete another.
        compose.tap("첫 메모 → OKY")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("첫 메모 삭제")).fetchSemanticsNodes().isEmpty() }
        compose.tap("둘째 메모 삭제")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("둘째 메모 삭제")).fetchSemanticsNodes().isEmpty() }
        compose.tap("할 일")
        compose.waitForText("첫 메모")
    }
}
