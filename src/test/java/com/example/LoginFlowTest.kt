/*
 * Covers the login screen's jobs by driving MainActivity through AppHarness. The tests cover
 * sign-up with a taken and then a free workspace name, log-in with a wrong and then a right
 * password, portal entry with an unknown and then a known client code, and a relaunch with a saved
 * session. Server state is made beforehand through app.serverWorkspace or BackendStub.insertRow.
 * Each test checks the view model's currentScreen as well as the text on screen.
 */
package com.example

import com.example.stubs.BackendStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start and the login jobs, through MainActivity, the real view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule val app = AppHarness()

    /** An account "boss@example.com" that owns workspace "acme", made on the server directly. */
    private fun serverWorkspace() = app.serverWorkspace("boss@example.com", "Boss", "acme")

    /**
     * Fills the sign-up form. The workspace field is filled with performTextInput on the node from
     * app.field, and submit sends the form.
     */
    private fun signUp(email: String, name: String, workspace: String) {
        app.click("New account")
        app.type("Email", email)
        app.type("Password", "secret123")
        app.type("Display name", name)
        app.field("Workspace").performTextInput(workspace)
        app.submit("Create account")
    }

    @Test
    fun startsOnTheLoginScreen() {
        app.launch()
        app.waitForText("Log in")
        assertEquals("login", app.viewModel().currentScreen.value)
    }

    @Test
    fun signUpCreatesAWorkspaceAndAFreeNameIsNeeded() {
        serverWorkspace()
        app.launch()
        app.waitForText("Log in")
        signUp("ana@example.com", "Ana", "acme")
        // A taken workspace name keeps the app on login, with the form still open for a second
        // try.
        app.waitForText("already taken")
        assertEquals("login", app.viewModel().currentScreen.value)

        // Only the workspace and password are entered again; the email and name typed earlier are
        // reused.
        app.field("Workspace").performTextClearance()
        app.field("Workspace").performTextInput("ana-studio")
        app.type("Password", "secret123")
        app.submit("Create account")
        app.waitFor { app.viewModel().currentScreen.value == "home" }
        app.waitForText("Admin")
        // Whoever creates a new workspace becomes its ADMIN.
        assertEquals("ADMIN", app.viewModel().currentUser.value?.role)
    }

    @Test
    fun logInReachesHomeAndAWrongPasswordShowsTheServersMessage() {
        serverWorkspace()
        app.launch()
        app.waitForText("Log in")
        app.type("Email", "boss@example.com")
        app.type("Password", "wrong-pass")
        app.submit("Log in")
        // The text expected is the server's error message, matched exactly as shown.
        app.waitForText("ایمیل یا رمز عبور اشتباه است.")

        app.type("Password", "secret123")
        app.click("Log in")
        app.waitForText("Boss")
        assertEquals("home", app.viewModel().currentScreen.value)
    }

    @Test
    fun aClientCodeOpensThePortalAndABadOneIsRefused() {
        // Only C-100 exists on the server, so C-999 must be refused.
        BackendStub.insertRow("clients", JSONObject().put("client_code", "C-100").put("client_name", "Sara Shop")
            .put("workspace_code", "acme"))
        app.launch()
        app.waitForText("Log in")
        app.click("Client")
        app.type("Client code", "C-999")
        app.submit("Enter portal")
        app.waitForText("کد مشتری نامعتبر است.")

        app.field("Client code").performTextClearance()
        app.type("Client code", "C-100")
        app.click("Enter portal")
        app.waitForText("Sara Shop")
        assertEquals("client_home", app.viewModel().currentScreen.value)
    }

    @Test
    fun aRelaunchWithASavedSessionSkipsTheLoginScreen() {
        app.launch()
        app.waitForText("Log in")
        signUp("ana@example.com", "Ana", "ana-studio")
        app.waitFor { app.viewModel().currentScreen.value == "home" }

        app.launch()
        // The relaunch starts on splash. Once it moves on, the saved session must have led
        // straight to home, with no login text shown.
        app.waitFor { app.viewModel().currentScreen.value != "splash" }
        assertEquals("home", app.viewModel().currentScreen.value)
        assertFalse(app.hasTextNow("Log in"))
    }
}
