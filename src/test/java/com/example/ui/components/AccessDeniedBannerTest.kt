/*
 * Composes the access-denied banner and the app theme under Robolectric with a Compose test rule.
 * One test checks that the banner shows its message and that its close button calls the dismiss
 * callback exactly once. The other checks that the theme sets the layout direction from the
 * language.
 */
package com.example.ui.components

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ApplicationProvider
import com.example.ui.theme.MyApplicationTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// MyApplication (the manifest's application) and MainActivity have not joined the build yet, so
// the test runs on a plain Application, with ComponentActivity registered as the compose host.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccessDeniedBannerTest {
    private val rule = createComposeRule()

    /**
     * The outer rule registers ComponentActivity with the shadow package manager before the inner
     * compose rule starts, so the registration is in place when the compose rule launches its host
     * activity.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    @Test
    fun bannerShowsMessageAndCloseCallsBack() {
        // Counts dismiss calls; one click must give exactly 1, so a callback fired twice fails the
        // assertion.
        var dismissed = 0
        rule.setContent {
            MyApplicationTheme(darkTheme = false, appLanguage = "en") {
                AccessDeniedBanner(message = "Admins only", onDismiss = { dismissed++ })
            }
        }
        rule.onNodeWithText("Admins only").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(1, dismissed)
    }

    @Test
    fun themeLaysOutFarsiRightToLeft() {
        val seen = mutableMapOf<String, LayoutDirection>()
        rule.setContent {
            // Both themes are composed side by side in one content, and each lambda records the
            // direction it sees under its language key, so one pass compares "fa" and "en".
            MyApplicationTheme(darkTheme = true, appLanguage = "fa") { seen["fa"] = LocalLayoutDirection.current }
            MyApplicationTheme(darkTheme = true, appLanguage = "en") { seen["en"] = LocalLayoutDirection.current }
        }
        // The map is filled during composition, so the test waits for composition to finish before
        // reading it.
        rule.waitForIdle()
        assertEquals(LayoutDirection.Rtl, seen["fa"])
        assertEquals(LayoutDirection.Ltr, seen["en"])
    }
}
