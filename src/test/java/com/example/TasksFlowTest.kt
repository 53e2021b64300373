/*
 * Tests task creation, status changes, delete rights and plan refusals. Before each test, acme
 * gets three accounts: one admin and two members. openAs acts as a fresh device per user: it
 * clears local data and saved logins, then logs in through the UI, so anything another user sees
 * must come from the server. After each test, settle waits for syncing to end and clears local
 * data again. serverTask inserts a task directly into BackendStub for tests that begin with one.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.stubs.BackendStub
import com.example.util.CloudSyncManager
import com.example.util.JalaliCalendarHelper
import com.example.util.PlanBlock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Tasks tab's jobs, through MainActivity, the real view model and the stand-in. The window is
 * 320dp wide: under Robolectric a dialog holding a text field never gets idle in a wider one
 * (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class TasksFlowTest {
    @get:Rule val app = AppHarness()

    /** Workspace "acme" on the server: Boss (admin), Ana and Ben (team). */
    @Before
    fun team() {
        // The first account is the admin; the other two are created with admin = false.
        app.signedIn("boss@example.com", "Boss", "acme")
        app.signedIn("ana@example.com", "Ana", "acme", admin = false)
        app.signedIn("ben@example.com", "Ben", "acme", admin = false)
    }

    /**
     * Lets the last sync finish: it would hold CloudSyncManager's lock, and write into the shared
     * database, in the next test.
     */
    @After
    fun settle() {
        // Waits until CloudSyncManager's syncMutex is free and the view model reports no sync in
        // progress.
        app.waitFor { !CloudSyncManager.syncMutex.isLocked && !app.viewModel().isSyncing.value }
        app.clearLocalData()
    }

    /** Logs in as [email] on a device of its own. */
    private fun openAs(email: String) {
        app.clearLocalData()
        // Clearing auto_login_prefs keeps a saved session from skipping the login screen.
        app.context.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        app.launch()
        app.waitForText("Log in")
        app.type("Email", email)
        app.type("Password", PASSWORD)
        app.click("Log in")
        // Alerts is a home-screen tab, so its text means the login has finished.
        app.waitForText("Alerts")
    }

    private fun serverTask(title: String, creator: String, assignee: String) = BackendStub.insertRow("tasks",
        JSONObject().put("id", "t-1").put("workspace_code", "acme").put("title", title).put("description", "")
            .put("status", "TODO").put("jalali_date", "1404/01/15").put("creator_email", creator)
            .put("assigned_email", assignee).put("timestamp", System.currentTimeMillis()))

    private fun openAddDialog() {
        app.compose.onNodeWithContentDescription("Add").performClick()
        app.waitForText("New task")
    }

    private fun addTask(title: String, assignee: String) {
        // The assignee must be in the view model's user list before the menu can offer that name.
        app.waitFor { app.viewModel().allUsers.value.any { it.displayName == assignee } }
        openAddDialog()
        app.type("Title", title)
        // The assignee menu opens from its default label, which names the admin account.
        app.click("Assignee: Boss")
        // The menu item is clicked where it is: scrolling it into view first never ends in a dialog.
        app.compose.onNodeWithText(assignee).performClick()
        app.click("Add")
        app.waitForText(title)
    }

    @Test
    fun anAdminAssignsTwoTasksAndTheAssigneeSeesThemAfterSync() {
        openAs("boss@example.com")
        openAddDialog()
        // Adding with an empty title shows the title error and adds nothing, as the empty task
        // list confirms after Cancel.
        app.click("Add")
        app.waitForText("Please enter a title for the task.")
        app.click("Cancel")
        assertTrue(app.viewModel().tasks.value.isEmpty())

        addTask("Write script", "Ana")
        addTask("Edit video", "Ben")
        app.waitForText("Assigned: Ana")
        app.waitForText("Assigned: Ben")
        // Both tasks must reach the server before their rows are read.
        app.waitFor { BackendStub.rows("tasks").size == 2 }
        val rows = BackendStub.rows("tasks")
        assertEquals(mapOf("Write script" to "ana@example.com", "Edit video" to "ben@example.com"),
            rows.associate { it.getString("title") to it.getString("assigned_email") })
        // Tasks added through the dialog are stamped with the current Jalali date from
        // JalaliCalendarHelper.
        assertTrue(rows.all { it.getString("jalali_date") == JalaliCalendarHelper.getCurrentJalaliDate().toString() })

        openAs("ana@example.com")
        app.waitForText("Write script")
        app.waitForText("Edit video")
    }

    @Test
    fun aStatusChangeReachesTheServerAndASecondUser() {
        serverTask("Write script", "boss@example.com", "ana@example.com")
        openAs("ana@example.com")
        app.waitForText("To Do")
        app.click("Write script")
        app.click("In Progress")
        // The server stores the new status as IN_PROGRESS and also gets a status-change
        // notification row.
        app.waitFor { BackendStub.rows("tasks").single().getString("status") == "IN_PROGRESS" }
        app.waitFor { BackendStub.rows("notifications").any { it.getString("title") == "Task Status Updated" } }

        // The other member, on a fresh device, sees the new status only through sync.
        openAs("ben@example.com")
        app.waitForText("Write script")
        app.waitForText("In Progress")
    }

    @Test
    fun aMembersDeleteIsDeniedAndAnAdminsDeleteRemovesTheTaskOnBothSides() {
        serverTask("Write script", "boss@example.com", "ana@example.com")
        openAs("ana@example.com")
        app.waitForText("Write script")
        app.compose.onNodeWithContentDescription("Delete Task").performClick()
        // A member's delete is refused in the app, and the task stays in the view model's list.
        app.waitForText("Deleting tasks is restricted to Admin/Supervisor.")
        assertEquals(1, app.viewModel().tasks.value.size)

        openAs("boss@example.com")
        app.waitForText("Write script")
        app.compose.onNodeWithContentDescription("Delete Task").performClick()
        // For the admin, a confirmation dialog names the task before anything is deleted.
        app.waitForText("Delete \"Write script\"?")
        app.click("Delete")
        app.waitFor { !app.hasTextNow("Write script") }
        app.waitFor { BackendStub.rows("tasks").isEmpty() }
        // Deleting also writes a notification row, matched here by its title.
        app.waitFor { BackendStub.rows("notifications").any { it.getString("title") == "حذف کار" } }
    }

    @Test
    fun aTaskTheReadOnlyPlanRefusesOpensThePlanPrompt() {
        // expires_at lies thirty days in the past: 30 × 86,400,000 ms per day.
        BackendStub.insertRow("workspace_plans", JSONObject().put("workspace_code", "acme").put("plan_id", "p5")
            .put("expires_at", System.currentTimeMillis() - 30 * 86_400_000L))
        openAs("boss@example.com")
        addTask("Write script", "Ana")
        // The refused task raises the READONLY plan prompt, and no task row reaches the server.
        app.waitFor { app.viewModel().planPrompt.value == PlanBlock.READONLY }
        assertTrue(BackendStub.rows("tasks").isEmpty())
    }
}
