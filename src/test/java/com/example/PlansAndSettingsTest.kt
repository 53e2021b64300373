/*
 * Tests plan limits, a failed purchase, display settings and logging out through AppHarness, each
 * starting with an admin of acme signed in on the device. Plan state comes from BackendStub's
 * workspace_plans rows and from invites made through CloudSyncManager. Settings are checked in the
 * studio_settings and auto_login_prefs SharedPreferences files, and in the view model after a
 * relaunch.
 */
package com.example

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.stubs.BackendStub
import com.example.util.CloudSyncManager
import com.example.util.createWorkspaceInvite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Plans and Settings tabs, through MainActivity, the real view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlansAndSettingsTest {
    @get:Rule val app = AppHarness()

    /**
     * Opens one of the app's SharedPreferences files by name, in private mode.
     */
    private fun prefs(name: String) = app.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Admin "boss@example.com" of the new workspace "acme", signed in on this device. */
    private fun signedInAdmin() = app.signedIn("boss@example.com", "Boss", "acme")

    private fun openSettings(label: String) {
        // The settings button is found by its content description, which depends on the app
        // language, so the caller passes the label. The node is awaited before the click.
        app.waitFor { runCatching { app.compose.onNodeWithContentDescription(label).assertExists() }.isSuccess }
        app.compose.onNodeWithContentDescription(label).performClick()
        // Advances the Compose clock so the settings screen can appear before the next click.
        app.compose.mainClock.advanceTimeBy(100)
    }

    @Test
    fun aNewWorkspaceShowsItsTrialAndAnInvitePastTheMemberLimitLeadsToThePlans() {
        signedInAdmin()
        app.launch()
        app.waitForText("Free trial — 7 days left")
        app.click("Plans")
        // Usage reads as used of limit: one member of three seats, then zero of a limit of one,
        // and no storage used of one gigabyte.
        app.waitForText("1 of 3")
        assertTrue(app.hasTextNow("0 of 1"))
        assertTrue(app.hasTextNow("0 B of 1 GB"))
        app.click("Tasks")

        // One member and two pending invites fill the free plan's three seats.
        runBlocking {
            assertTrue(CloudSyncManager.createWorkspaceInvite("acme", "a@example.com", "TEAM"))
            assertTrue(CloudSyncManager.createWorkspaceInvite("acme", "b@example.com", "TEAM"))
            // A third invite would need a fourth seat and must be refused.
            assertFalse(CloudSyncManager.createWorkspaceInvite("acme", "c@example.com", "TEAM"))
        }
        app.waitForText("Free plan (7-day trial) has no free seats")
        app.click("View plans")
        app.waitForText("Choose a plan")
        // Tab index 7 is the plans screen that View plans opens.
        assertEquals(7, app.viewModel()._currentTab.value)
        // The plan was read again after the refusal.
        app.waitForText("3 of 3")
    }

    @Test
    fun withNoStoreAppAPurchaseFailsAndThePlanStays() {
        signedInAdmin()
        // No Bazaar on the device: nothing answers the bind action, and unbinding the unanswered
        // connection calls nothing back, as on a device.
        shadowOf(app.context as Application).apply {
            declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND")
            setUnbindServiceCallsOnServiceDisconnected(false)
        }
        app.launch()
        app.waitForText("Free trial")
        app.click("Plans")
        app.waitForText("Buy for 890,000 Toman")
        app.click("Buy for 890,000 Toman")
        app.waitForText("Couldn't connect to Bazaar")
        // After the failure, neither the view model's plan state nor the server's plan row has
        // changed.
        assertEquals("trial", app.viewModel().planStatus.value?.state)
        assertEquals("free", BackendStub.rows("workspace_plans").single().optString("plan_id"))
    }

    @Test
    fun darkALargerFontAndEnglishSurviveARelaunch() {
        signedInAdmin()
        // Starts in FA so that picking English is a real change; commit writes before launch reads
        // the file.
        prefs("studio_settings").edit().putString("app_language", "FA").commit()
        app.launch()
        // The label is the settings button's description while the language is FA.
        openSettings("تنظیمات")
        app.click("English")
        app.click("Dark")
        app.click("Large")

        app.launch()
        app.waitForText("Tasks")
        val vm = app.viewModel()
        assertEquals("dark", vm.themeMode.value)
        // The Large choice is stored as a font scale of 1.15.
        assertEquals(1.15f, vm.fontScale.value)
        assertEquals("EN", vm.appLanguage.value)
    }

    @Test
    fun loggingOutReturnsToLoginAndARelaunchStaysThere() {
        signedInAdmin()
        app.launch()
        // Waits for the realtime socket, so the logout below is seen closing it.
        app.waitFor { CloudSyncManager.activeWebSocket != null }
        openSettings("Settings")
        app.click("Log out")
        app.waitForText("Log in")
        assertNull(CloudSyncManager.currentAccessToken)
        assertNull(CloudSyncManager.activeWebSocket)
        // Logging out removes the saved auto_email and auto_code, so the relaunch below cannot
        // sign in again.
        assertFalse(prefs("auto_login_prefs").contains("auto_email"))
        assertFalse(prefs("studio_settings").contains("auto_code"))

        app.launch()
        app.waitFor { app.viewModel().currentScreen.value != "splash" }
        assertEquals("login", app.viewModel().currentScreen.value)
    }
}
