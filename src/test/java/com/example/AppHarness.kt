package com.example

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement =
        compose.apply(object : Statement() {
            override fun evaluate() {
                BackendStub.start()
                BackendStub.reset()
                context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).edit()
                    .putString("app_language", "EN").commit()
                try {
                    base.evaluate()
                } finally {
                    scenario?.close()
                }
            }
        }, description)

    /** Launches MainActivity (closing the one before, as a relaunch does). */
    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun viewModel(): MainViewModel {
        var vm: MainViewModel? = null
        scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm!!
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun hasTextNow(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label, substring = true) and hasSetTextAction())
    fun type(label: String, value: String) = field(label).performTextInput(value)
    fun click(text: String) = compose.onNodeWithText(text).performClick()
}
