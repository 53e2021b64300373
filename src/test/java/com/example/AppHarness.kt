package com.example

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
import com.example.data.local.UserEntity
import com.example.stubs.BackendStub
import com.example.util.CloudSyncManager
import com.example.util.Roles
import com.example.util.authenticateUser
import com.example.util.claimWorkspaceMembership
import com.example.util.createMyWorkspace
import com.example.util.pushUser
import com.example.util.signUpUser
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.example.ui.MainViewModel
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Runs a test against the backend stand-in on 127.0.0.1 with the app in English, and launches
 * MainActivity the way the launcher does. The compose rule sees whichever activity is showing.
 */
const val PASSWORD = "secret123"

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
                // Likewise the app's database singleton, which would still be the previous test's file.
                AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
                // The home screen's logo spins for ever, so the clock only moves when waitFor moves it.
                compose.mainClock.autoAdvance = false
                BackendStub.start()
                BackendStub.reset()
                // A sync cut off with the previous test's main looper never releases the lock; a
                // new process starts with it free.
                if (CloudSyncManager.syncMutex.isLocked) CloudSyncManager.syncMutex.unlock()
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

    /** Closes the activity, as leaving the app does. */
    fun close() {
        // A sync left running resumes on the next test's main thread and unlocks the mutex the
        // start above has freed: let it finish here, and let a cancelled one release the lock.
        if (activity != null) runCatching { waitFor { !viewModel().isSyncing.value } }
        activity?.pause()?.stop()?.destroy()
        activity = null
        val end = System.currentTimeMillis() + 5_000
        while (CloudSyncManager.syncMutex.isLocked && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** An empty local database, as on a device of its own (Room keeps its instance between tests). */
    fun clearLocalData() {
        // Emptied in place: a file deleted under a connection a cancelled query still holds loses its tables.
        thread { AppDatabase.getDatabase(context).clearAllTables() }.join()
    }

    /**
     * Makes [email] a member of [workspace] on the server (the workspace's owner when [admin]) and
     * saves that session the way the app does, so the next [launch] opens home as this user.
     */
    fun signedIn(email: String, name: String, workspace: String, admin: Boolean = true) = runBlocking {
        CloudSyncManager.init(context)
        if (!admin) BackendStub.insertRow("workspace_invites", JSONObject().put("workspace_code", workspace).put("email", email).put("role", "TEAM"))
        if (signUpUser(email, PASSWORD) != null) CloudSyncManager.authenticateUser(email, PASSWORD)
        val joined = if (admin) CloudSyncManager.createMyWorkspace(workspace, name, "avatar_1").ok
            else CloudSyncManager.claimWorkspaceMembership(workspace).allowed
        check(joined) { "$email could not join $workspace" }
        val user = UserEntity(email, name, workspaceSyncCode = workspace, role = if (admin) Roles.ADMIN else Roles.TEAM)
        check(CloudSyncManager.pushUser(user, workspace))
        saveSession(email, name, workspace, user.role)
    }

    /** Switches the saved session to another account that [signedIn] made before. */
    fun switchTo(email: String, name: String, workspace: String, role: String = Roles.TEAM) = runBlocking {
        check(CloudSyncManager.authenticateUser(email, PASSWORD) == null)
        saveSession(email, name, workspace, role)
    }

    /** The keys the view model's saveSession writes at log-in. */
    private fun saveSession(email: String, name: String, workspace: String, role: String) {
        context.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE).edit()
            .putString("auto_email", email).putString("auto_code", workspace).commit()
        context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).edit()
            .putString("auto_email", email).putString("auto_name", name).putString("auto_role", role)
            .putString("auto_code", workspace).commit()
    }

    /** [email] owns workspace [workspace] (as [name]) on the server only; this device stays signed out. */
    fun serverWorkspace(email: String, name: String, workspace: String) = runBlocking {
        CloudSyncManager.init(context)
        check(signUpUser(email, PASSWORD) == null)
        check(CloudSyncManager.createMyWorkspace(workspace, name, "avatar_1").ok)
        BackendStub.insertRow("users", JSONObject().put("email", email).put("display_name", name)
            .put("workspace_code", workspace).put("role", Roles.ADMIN))
        CloudSyncManager.saveTokens("", "")
    }

    /** Launches and waits until the splash has handed over to [screen]. */
    fun launchTo(screen: String) {
        launch()
        waitFor { viewModel().currentScreen.value == screen }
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
            // Work the view model posts to the main thread runs too, with its timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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

    /** Clicks an icon button by its content description. */
    fun tap(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.mainClock.advanceTimeBy(500)
    }

    /** Clicks a button whose action runs in the background; waits until it is enabled again or gone. */
    fun submit(text: String) {
        click(text)
        waitFor { !hasTextNow(text) || runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }
    }
}
