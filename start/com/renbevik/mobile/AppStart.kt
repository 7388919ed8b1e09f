// The start command (see README.md), not a test: Surefire runs it only when asked for by name.
// It starts the app on its host, Robolectric as an SDK 35 phone: OkyApplication, then
// MainActivity. It saves the server URL and PAT through the app's own settings screen (the server
// stand-in from stubs/ on the sample state, unless -Doky.server=URL -Doky.pat=PAT name another),
// waits for the home screen to show the computers, prints the screen's text and writes what the
// screen draws to target/start-screen.png.
package com.renbevik.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val url = System.getProperty("oky.server").orEmpty()
        val server = if (url.isBlank()) startStubServer() else null
        try {
            compose.saveSettings(server?.baseUrl ?: url, System.getProperty("oky.pat") ?: "oky_pat_sample")
            compose.waitForText("실시간 연결됨")
            compose.waitForText("Online")
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" · ") }
            println("── Home screen ──\n" + texts.joinToString("\n"))
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        } finally {
            server?.stop()
        }
    }
}
