package com.example

import android.graphics.Bitmap
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.stubs.BackendStub
import com.example.ui.MainViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (README): starts the backend stand-in on 127.0.0.1, launches
 * MainActivity under Robolectric as the launcher does, lets the splash hand over, runs the steps
 * given in -Dapp.steps (`click=Text;type=Label:value;wait=Text`, separated by `;`), and saves a
 * screenshot of the screen it reached to target/app-start.png. Not a test: surefire's default
 * patterns leave it out, `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStub.start()
        // The home screen's logo spins for ever: the clock moves only when this script moves it.
        compose.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var vm: MainViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        waitFor { vm!!.currentScreen.value != "splash" }
        repeat(30) { waitFor { true } }
        System.getProperty("app.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (action, arg) = step.split('=', limit = 2)
            when (action.trim()) {
                "click" -> compose.onNodeWithText(arg).performClick()
                "type" -> compose.onNode(hasText(arg.substringBefore(':'), substring = true) and hasSetTextAction())
                    .performTextInput(arg.substringAfter(':'))
                "wait" -> waitFor { compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty() }
            }
            repeat(5) { waitFor { true } }
        }
        val shot = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        val file = File("target/app-start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("App reached screen '${vm!!.currentScreen.value}'; screenshot: ${file.absolutePath}")
        scenario.close()
    }

    /** Moves the app's clocks on in 100 ms steps until [done] (30 s at the most). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        do {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        } while (!done() && System.currentTimeMillis() < end)
    }
}
