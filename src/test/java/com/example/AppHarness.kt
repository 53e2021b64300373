package com.example

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.stubs.BackendStub
import com.example.ui.MainViewModel
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Runs a test against the backend stand-in on 127.0.0.1 with the app in English, and launches
 * MainActivity the way the launcher does. The compose rule sees whichever activity is showing.
 */
class AppHarness : TestRule {
    val compose: ComposeTestRule = createEmptyComposeRule()
    private var activity: ActivityController<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement =
        compose.apply(object : Statement() {
            override fun evaluate() {
                // Robolectric keeps library statics between tests: this factory would hand the
                // previous test's Application to the new view model.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                // The home screen's logo spins for ever, so the clock only moves when waitFor moves it.
                compose.mainClock.autoAdvance = false
                BackendStub.start()
                BackendStub.reset()
                clearLocalData()
                context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).edit()
                    .putString("app_language", "EN").commit()
                try {
                    base.evaluate()
                } finally {
                    close()
                }
            }
        }, description)

    /** Launches MainActivity (closing the one before, as a relaunch does). */
    fun launch(): ActivityController<MainActivity> {
        close()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
    }

    private fun close() {
        activity?.pause()?.stop()?.destroy()
        activity = null
    }

    /** An empty local database, as on a device of its own (Room keeps its instance between tests). */
    fun clearLocalData() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        context.deleteDatabase("production_studio_db")
    }

    fun viewModel(): MainViewModel {
        return ViewModelProvider(activity!!.get())[MainViewModel::class.java]
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(timeoutMs) { hasTextNow(text) }

    /** Waits in real time for network replies while the compose clock runs animations forward. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "Timed out after $timeoutMs ms on screen ${runCatching { viewModel().currentScreen.value + " user=" + viewModel().currentUser.value + " client=" + viewModel().currentClientSession.value }.getOrNull()}: " +
                    runCatching { compose.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString() }.getOrNull()
            }
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle() // runs the main looper's due work, also for conditions that read no node
            Thread.sleep(10)
        }
    }

    fun hasTextNow(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label, substring = true) and hasSetTextAction())
    fun type(label: String, value: String) {
        field(label).performTextInput(value)
        compose.mainClock.advanceTimeBy(100)
    }
    fun click(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.mainClock.advanceTimeBy(100)
    }

    /** Clicks a button whose action runs in the background; waits until it is enabled again or gone. */
    fun submit(text: String) {
        click(text)
        waitFor { !hasTextNow(text) || runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }
    }
}
