package com.example

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.example.data.local.MediaEntity
import com.example.stubs.BackendStub
import com.example.ui.clientToggleMediaLike
import com.example.util.CloudSyncManager
import com.example.util.PlanBlock
import com.example.util.createMyWorkspace
import com.example.util.signUpUser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin panel's jobs, through the home container, the real view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AdminPanelTest {
    @get:Rule val app = AppHarness()
    private val boss = "boss@example.com"

    @Before
    fun freshDevice() {
        app.clearLocalData()
        app.context.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        app.context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).edit().clear()
            .putString("app_language", "EN").commit()
        CloudSyncManager.init(app.context)
        CloudSyncManager.saveTokens("", "")
    }

    /** Workspace [code] founded by [founder] (its admin), with accounts for [members] (email to role). */
    private fun workspace(code: String = "acme", founder: String = boss, vararg members: Pair<String, String>) = runBlocking {
        assertNull(signUpUser(founder, PASSWORD))
        assertTrue(CloudSyncManager.createMyWorkspace(code, founder.substringBefore('@'), "").ok)
        for ((email, role) in members) {
            assertNull(signUpUser(email, PASSWORD))
            BackendStub.insertRow("users", JSONObject().put("email", email).put("display_name", email.substringBefore('@'))
                .put("workspace_code", code).put("role", role))
        }
        CloudSyncManager.saveTokens("", "")
    }

    /** Opens the app on this device as [email], signed in to [code], on the admin tab. */
    private fun launchAs(email: String, role: String, code: String = "acme") {
        app.switchTo(email, email.substringBefore('@'), code, role)
        app.launch()
        // The first sync removes local rows the server lacked when it read them; let it finish.
        until { vm().currentScreen.value == "home" && !vm().isSyncing.value }
        app.click("Admin")
    }

    private fun vm() = app.viewModel()

    /** Waits for [condition], letting the main looper run the view model's coroutines meanwhile. */
    private fun until(condition: () -> Boolean) = app.waitFor {
        app.compose.waitForIdle()
        condition()
    }

    /** Clicks this node and lets the compose clock draw the next frame. */
    private fun SemanticsNodeInteraction.tap() {
        performClick()
        app.compose.mainClock.advanceTimeBy(100)
    }

    private fun row(table: String, column: String, value: String) = BackendStub.rows(table).firstOrNull { it.optString(column) == value }

    /** The button in the card that shows [text]; a member card's buttons are role, block, delete. */
    private fun cardButton(text: String, index: Int) =
        app.compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(text)))[index]

    /** Sends an invite from the panel and waits until it is listed. */
    private fun invite(email: String) {
        app.field("Invite email").performTextClearance()
        app.type("Invite email", email)
        app.click("Send invite")
        until { vm().workspaceInvites.value.any { it.email == email } }
    }

    private fun joinByInvite(email: String) {
        app.field("Email").performTextClearance()
        app.type("Email", email)
        app.field("Password").performTextClearance()
        app.type("Password", PASSWORD)
        app.submit("Create account")
    }

    @Test
    fun anInvitedEmailJoinsButARevokedOrInvalidOneDoesNot() {
        workspace()
        launchAs(boss, "ADMIN")
        app.type("Invite email", "not-an-email")
        app.click("Send invite")
        app.waitForText("Enter a valid email.")
        invite("bob@example.com")
        invite("carol@example.com")
        app.waitForText("Team · Pending")
        app.compose.onNode(hasContentDescription("Revoke access") and hasAnySibling(hasText("carol@example.com"))).tap()
        until { !app.hasTextNow("carol@example.com") }
        assertNull(row("workspace_invites", "email", "carol@example.com"))

        freshDevice()
        app.launch()
        app.waitForText("Log in")
        app.click("New account")
        app.type("Display name", "Someone")
        app.compose.onNode(isSelectable() and isNotSelected()).tap()
        app.type("Workspace code", "acme")
        joinByInvite("carol@example.com")
        app.waitForText("This email is not invited to this workspace.")
        joinByInvite("bob@example.com")
        until { vm().currentScreen.value == "home" }
        assertEquals("acme", vm().currentUser.value?.workspaceSyncCode)

        // A team member gets none of the panel's actions.
        app.click("Admin")
        app.waitForText("The admin panel is for admins only.")
        assertFalse(app.hasTextNow("Send invite"))
    }

    @Test
    fun aRoleChangeAndABlockReachTheServerABlockedMemberIsServedNothingAndARemovedMemberIsGone() {
        workspace("acme", boss, "ana@example.com" to "TEAM", "eve@example.com" to "TEAM")
        launchAs(boss, "ADMIN")
        app.waitForText("ana@example.com")
        app.waitForText("eve@example.com")
        cardButton("ana@example.com", 0).tap()
        app.compose.onNode(hasText("Admin") and hasAnyAncestor(isDialog())).tap()
        app.click("Save")
        cardButton("ana@example.com", 1).tap()
        app.waitForText("Blocked")
        vm().setAppLanguage("FA")
        app.waitForText("مسدود")
        vm().setAppLanguage("EN")
        app.waitForText("Blocked")
        cardButton("eve@example.com", 2).tap()
        app.click("Remove")
        until { !app.hasTextNow("eve@example.com") }
        until { row("users", "email", "ana@example.com")?.optBoolean("is_blocked") == true }
        assertEquals("ADMIN", row("users", "email", "ana@example.com")?.optString("role"))
        assertNull(row("users", "email", "eve@example.com"))

        // Ana's own device: blocked, she is served nothing, so her log-in is refused and her saved
        // session shows nothing of the workspace.
        freshDevice()
        app.launch()
        app.waitForText("Log in")
        app.type("Email", "ana@example.com")
        app.type("Password", PASSWORD)
        app.click("Log in")
        app.waitForText("This account is not a member of any workspace.")
        launchAs("ana@example.com", "TEAM")
        assertTrue(runBlocking { vm().repository.getLocalUsersList() }.none { it.email == boss })
    }

    @Test
    fun aClientLogsInWithItsCodeUntilRotatedAndABlockedClientIsRefused() {
        workspace()
        launchAs(boss, "ADMIN")
        app.type("Client name", "Sara Shop")
        app.click("Add client")
        until { vm().workspaceClients.value.size == 1 }
        val oldCode = vm().workspaceClients.value[0].clientCode
        assertEquals("Sara Shop", row("clients", "client_code", oldCode)?.optString("client_name"))
        app.compose.onNode(hasContentDescription("Copy code")).tap()
        val clipboard = app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(oldCode, clipboard.primaryClip?.getItemAt(0)?.text.toString())

        app.compose.onNode(hasContentDescription("New code")).tap()
        until { vm().workspaceClients.value.singleOrNull()?.clientCode.let { it != null && it != oldCode } }
        val newCode = vm().workspaceClients.value[0].clientCode
        assertNull(row("clients", "client_code", oldCode))
        app.compose.onNode(hasContentDescription("Block")).tap()
        until { row("clients", "client_code", newCode)?.optBoolean("is_blocked") == true }

        freshDevice()
        app.launch()
        app.waitForText("Log in")
        app.click("Client")
        app.type("Client code", oldCode)
        app.submit("Enter portal")
        app.waitForText("کد مشتری نامعتبر است.")
        app.field("Client code").performTextClearance()
        app.type("Client code", newCode)
        app.click("Enter portal")
        until { vm().currentScreen.value == "client_home" }

        // The server refuses what a blocked client does in its portal.
        val media = MediaEntity(id = "m1", url = "u", type = "IMAGE", title = "Shot", uploaderEmail = boss,
            workspaceSyncCode = "acme", clientTag = newCode)
        BackendStub.insertRow("media_files", JSONObject().put("id", "m1").put("workspace_code", "acme")
            .put("client_tag", newCode).put("likes", ""))
        runBlocking { vm().clientToggleMediaLike(vm().currentClientSession.value!!, media) }
        assertEquals("", row("media_files", "id", "m1")?.optString("likes"))
    }

    @Test
    fun planLimitsPromptAndADeletedClientFreesItsPlace() {
        workspace("acme", boss, "ana@example.com" to "TEAM")
        launchAs(boss, "ADMIN")
        invite("bob@example.com")
        app.field("Invite email").performTextClearance()
        app.type("Invite email", "dave@example.com")
        app.click("Send invite")
        until { vm().planPrompt.value == PlanBlock.MEMBERS }
        assertNull(row("workspace_invites", "email", "dave@example.com"))
        vm().dismissPlanPrompt()

        app.type("Client name", "One")
        app.click("Add client")
        until { vm().planStatus.value?.clients == 1 }
        app.type("Client name", "Two")
        app.click("Add client")
        until { vm().planPrompt.value == PlanBlock.CLIENTS }
        vm().dismissPlanPrompt()
        app.compose.onNode(hasContentDescription("Delete client")).tap()
        until { vm().planStatus.value?.clients == 0 }
        assertTrue(BackendStub.rows("clients").isEmpty())
        app.click("Add client")
        until { BackendStub.rows("clients").map { it.optString("client_name") } == listOf("Two") }
    }

    @Test
    fun onlyTheOwnerGetsTheConsoleWhichCreatesSwitchesAndDeletesWorkspaces() {
        val owner = BackendStub.ownerEmails.first()
        workspace()
        BackendStub.insertRow("workspace_invites", JSONObject().put("workspace_code", "acme").put("email", "zoe@example.com").put("role", "TEAM"))
        BackendStub.insertRow("tasks", JSONObject().put("id", "t1").put("workspace_code", "acme").put("title", "Cut"))
        launchAs(boss, "ADMIN")
        app.waitForText("zoe@example.com")
        assertFalse(app.hasTextNow("App owner console"))

        freshDevice()
        workspace("head-office", owner)
        launchAs(owner, "ADMIN", "head-office")
        app.waitForText("App owner console")
        until { vm().allWorkspaces.value.map { it.workspaceCode } == listOf("acme", "head-office") }
        app.type("Workspace code", "beta")
        app.type("Owner's email", owner)
        app.click("Create workspace")
        until { vm().allWorkspaces.value.any { it.workspaceCode == "beta" } }

        app.compose.onNode(hasContentDescription("Delete workspace") and hasAnySibling(hasText("acme"))).tap()
        app.click("Delete")
        until { !app.hasTextNow("acme") }
        for (table in listOf("users", "tasks", "workspace_invites", "workspace_plans")) {
            assertNull(table, row(table, "workspace_code", "acme"))
        }
        assertNull(row("workspaces", "code", "acme"))

        app.compose.onNode(hasText("Switch") and hasAnySibling(hasText("beta"))).tap()
        until { vm().currentUser.value?.workspaceSyncCode == "beta" }
        assertEquals("beta", row("users", "email", owner)?.optString("workspace_code"))
    }
}
