/*
 * Drives the update-check card against BackendStub: each test taps the check button, waits for the
 * resulting text, then changes the served manifest or the update address before the next tap. The
 * address comes from a system property that is set before the card is composed and cleared after
 * each test. The second test changes it between taps, so it relies on the card reading it at each
 * check. The button reads "Check for updates" before the first check and "Check again" after it.
 */
package com.example.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.stubs.BackendStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckCardTest {
    private val rule = createComposeRule()

    // The rule hosts the card in a bare ComponentActivity, which the app manifest does not declare.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)
    /**
     * Started per test instance; setUp resets its data before every test, so a manifest set in one
     * test does not reach the next.
     */
    private val stub = BackendStub.start()

    @Before
    fun setUp() {
        BackendStub.reset()
        System.setProperty("lumivox.update.url", "${stub.baseUrl}/app-update/")
        rule.setContent { UpdateCheckCard(appLanguage = "EN") }
    }

    @After
    fun tearDown() {
        // Cleared so the address does not leak into other tests running in the same JVM.
        System.clearProperty("lumivox.update.url")
    }

    /** Taps the check button and waits for [text] to appear. */
    private fun checkAndSee(button: String, text: String) {
        rule.onNodeWithText(button).performClick()
        // Polls for up to 10 seconds; fetching all matching nodes and testing for emptiness does
        // not throw while the text is absent or shown more than once.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun showsAnUpdateOnlyWhenTheManifestIsNewer() {
        checkAndSee("Check for updates", "No build has been uploaded to the site yet.")

        // Version code 261 is offered as an update. 15728640 bytes is 15 × 1048576, shown as "15
        // MB", and the English notes appear because the card's language is "EN".
        BackendStub.setUpdateManifest(
            """{"versionCode":261,"versionName":"2.6.1","apkUrl":"${stub.baseUrl}/lumivox-2.6.1.apk",
               "sizeBytes":15728640,"releasedAt":"1403/05/01","notesEn":"Faster sync","notesFa":"همگام‌سازی سریع‌تر"}"""
        )
        checkAndSee("Check again", "Version 2.6.1 is ready")
        rule.onNodeWithText("15 MB · 1403/05/01").assertExists()
        rule.onNodeWithText("Faster sync").assertExists()
        rule.onNodeWithText("Download & install").assertExists()

        // Version code 260 is not taken as newer, so the two manifests bracket the build's own
        // version code.
        BackendStub.setUpdateManifest("""{"versionCode":260,"versionName":"2.6.0","apkUrl":"${stub.baseUrl}/a.apk"}""")
        checkAndSee("Check again", "You're up to date — no newer build published.")
    }

    @Test
    fun aBadManifestShowsItsFailureReason() {
        System.setProperty("lumivox.update.url", "${stub.baseUrl}/no-such-page/")
        checkAndSee("Check for updates", "The site returned HTTP 404. Check the update page address.")
        rule.onNodeWithText("${stub.baseUrl}/no-such-page/").assertExists()

        System.setProperty("lumivox.update.url", "${stub.baseUrl}/app-update/")
        BackendStub.setUpdateManifest("<html>LumiVox</html>")
        checkAndSee("Check again", "The site did not return JSON. Assign the \"LumiVox Update API\" template to the page.")
    }
}
