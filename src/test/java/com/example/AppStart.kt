package com.example

import android.graphics.Bitmap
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
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var vm: MainViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        compose.waitUntil(30_000) { vm!!.currentScreen.value != "splash" }
        compose.mainClock.advanceTimeBy(3_000)
        System.getProperty("app.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (action, arg) = step.split('=', limit = 2)
            when (action.trim()) {
                "click" -> compose.onNodeWithText(arg).performClick()
                "type" -> compose.onNode(hasText(arg.substringBefore(':'), substring = true) and hasSetTextAction())
                    .performTextInput(arg.substringAfter(':'))
                "wait" -> compose.waitUntil(30_000) {
                    compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty()
                }
            }
            compose.waitForIdle()
        }
        val shot = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        val file = File("target/app-start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("App reached screen '${vm!!.currentScreen.value}'; screenshot: ${file.absolutePath}")
        scenario.close()
    }
}
