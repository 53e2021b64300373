/*
 * Tests notifications through the home screen's Alerts tab. serverNotification puts rows on the
 * server, and AppHarness runs the app. Tests first sign accounts in with app.signedIn, then launch
 * to home and open tab 3. They check the screen, the view model's notifications and repository,
 * and the system NotificationManager through Robolectric's shadow. One test hands an intent extra
 * to the running activity, and another switches the device between an admin and a member of acme.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import com.example.stubs.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home and notifications, through MainActivity, the real view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val app = AppHarness()

    /**
     * The title doubles as the row id, the type is always ADMIN, and the timestamp defaults to the
     * current time.
     */
    private fun serverNotification(title: String, message: String, time: Long = System.currentTimeMillis()) =
        BackendStub.insertRow("notifications", JSONObject().put("id", title).put("workspace_code", "acme")
            .put("title", title).put("message", message).put("type", "ADMIN").put("timestamp", time))

    private fun openAlerts() {
        app.click("Alerts")
        // Tab index 3 is the Alerts tab, as held in the view model's _currentTab.
        app.waitFor { app.viewModel()._currentTab.value == 3 }
    }

    @Test
    fun serverNotificationsArriveBySyncAndByRealtimeAndRaiseASystemNotification() {
        app.signedIn("ana@example.com", "Ana", "acme")
        // A minute old and on the server before launch, this row arrives through the first sync.
        serverNotification("Shoot moved", "Friday 10:00", System.currentTimeMillis() - 60_000)
        app.launchTo("home")
        openAlerts()
        app.waitForText("Friday 10:00")

        // Inserted while the app runs, this row must reach the screen without another launch.
        serverNotification("Edit ready", "Cut 2 is up")
        app.waitForText("Cut 2 is up")
        val manager = app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications
        // Two rows arrived, but exactly one system notification is expected.
        assertEquals(1, posted.size)
        // Its PendingIntent must carry OPEN_NOTIFICATIONS, the extra that the next test shows
        // opens tab 3.
        assertTrue(shadowOf(posted[0].contentIntent).savedIntent.getBooleanExtra("OPEN_NOTIFICATIONS", false))
    }

    @Test
    fun theSystemNotificationsIntentOpensTheAlertsTab() {
        app.signedIn("ana@example.com", "Ana", "acme")
        val activity = app.launch()
        app.waitFor { app.viewModel().currentScreen.value == "home" }
        // newIntent delivers the extra to the running activity instead of starting a new one.
        activity.newIntent(android.content.Intent(app.context, MainActivity::class.java).putExtra("OPEN_NOTIFICATIONS", true))
        app.waitFor { app.viewModel()._currentTab.value == 3 }
    }

    @Test
    fun anAdminsBroadcastReachesAMemberWhoCannotBroadcast() {
        app.signedIn("ana@example.com", "Ana", "acme")
        // admin = false makes a second account in acme without admin rights.
        app.signedIn("bob@example.com", "Bob", "acme", admin = false)
        app.switchTo("ana@example.com", "Ana", "acme", "ADMIN")
        app.launchTo("home")
        openAlerts()
        app.tap("Add")
        app.type("Notification Title", "Team call")
        app.type("Notification Message", "At noon")
        app.submit("🚀 Send")
        // The broadcast must be written to the server's notifications table before switching
        // accounts.
        app.waitFor { BackendStub.rows("notifications").any { it.optString("title") == "Team call" } }

        app.switchTo("bob@example.com", "Bob", "acme")
        app.launchTo("home")
        openAlerts()
        app.waitForText("At noon")
        app.tap("Add")
        // For the member, Add shows the access refusal instead of the form, whose title field must
        // be absent.
        app.waitForText("Administrative Access Only")
        assertFalse(app.hasTextNow("Notification Title"))
    }

    @Test
    fun aDismissedNotificationStaysGoneAfterSyncAndClearAllEmptiesTheListAcrossARelaunch() {
        app.signedIn("ana@example.com", "Ana", "acme")
        serverNotification("Old news", "Gone soon", System.currentTimeMillis() - 60_000)
        serverNotification("Keep me", "Until cleared", System.currentTimeMillis() - 50_000)
        app.launchTo("home")
        openAlerts()
        app.waitForText("Gone soon")
        val vm = app.viewModel()
        // The dismissal goes through the view model directly, with the entity taken from its
        // current list.
        vm.deleteNotification(vm.notifications.value.first { it.title == "Old news" })
        app.waitFor { !app.hasTextNow("Gone soon") }

        vm.triggerWorkspaceSync()
        // Waits until the sync has ended and the kept row is back, so the check below runs against
        // synced data.
        app.waitFor { !vm.isSyncing.value && vm.notifications.value.any { it.title == "Keep me" } }
        // Advancing the Compose clock lets the list recompose before hasTextNow reads it.
        app.compose.mainClock.advanceTimeBy(500)
        assertFalse(app.hasTextNow("Gone soon"))

        vm.clearNotifications()
        app.waitFor { vm.notifications.value.isEmpty() }
        vm.triggerWorkspaceSync()
        app.waitFor { !vm.isSyncing.value }
        app.compose.mainClock.advanceTimeBy(500)
        assertTrue(vm.notifications.value.isEmpty())

        // A relaunch's new view model and its sync keep both dismissals.
        app.launchTo("home")
        val relaunched = app.viewModel()
        relaunched.triggerWorkspaceSync()
        app.waitFor { !relaunched.isSyncing.value }
        // Reads the repository's first emission directly, so the check does not depend on what the
        // new screen shows.
        assertTrue(runBlocking { relaunched.repository.allNotifications.first() }.isEmpty())
    }
}
