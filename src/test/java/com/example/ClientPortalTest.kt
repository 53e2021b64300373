/*
 * Drives the client portal end to end through AppHarness. serverPortal seeds BackendStub with
 * workspace acme, an uploaded file and rows for two client codes, then replaces the owner's
 * tokens. enterPortal launches the app and enters as client C-100. Each test then acts through the
 * UI and checks both the screen and BackendStub's rows; serverMedia and localMedia read the
 * server's and the local database's copies of media m1. serverPortal must run before enterPortal,
 * because enterPortal waits for m1's title, which only serverPortal inserts.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.stubs.BackendStub
import com.example.util.CloudSyncManager
import com.example.util.clientToggleMediaLike
import com.example.util.createMyWorkspace
import com.example.util.signUpUser
import com.example.util.uploadFileToSupabase
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The client portal, through MainActivity, the real view model and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClientPortalTest {
    /**
     * The rule gives each test the context, launches and UI helpers such as click, type, tap and
     * waitFor that every test here relies on.
     */
    @get:Rule val app = AppHarness()

    /**
     * Workspace acme with a file its owner uploaded, and rows for its clients C-100 (Sara Shop) and
     * C-200; the owner then signs out, so only the portal's code speaks for the app.
     */
    private fun serverPortal() = runBlocking {
        // CloudSyncManager is given the context before any of the server helpers below are called.
        CloudSyncManager.init(app.context)
        signUpUser("boss@example.com", PASSWORD)
        check(CloudSyncManager.createMyWorkspace("acme", "Boss", "avatar_1").ok)
        val file = File(app.context.cacheDir, "teaser.txt").apply { writeText("cut 1") }
        // coroutineScope gives the upload a scope inside runBlocking. The returned URL is asserted
        // non-null and reused by both media rows, so both point at the same stored object.
        val url = coroutineScope { uploadFileToSupabase(app.context, Uri.fromFile(file), "teaser.txt", "acme") {} }!!
        // Overwrites the saved tokens so the owner's session is not used by the requests the
        // portal makes later.
        CloudSyncManager.saveTokens("", "")
        // Every row starts with workspace_code acme and each pair is put on top of it, so a pair
        // naming workspace_code would replace it.
        fun row(table: String, vararg pairs: Pair<String, Any>) =
            BackendStub.insertRow(table, JSONObject().put("workspace_code", "acme").apply { pairs.forEach { put(it.first, it.second) } })
        row("clients", "client_code" to "C-100", "client_name" to "Sara Shop")
        row("clients", "client_code" to "C-200", "client_name" to "Omid Ads")
        row("tasks", "id" to "t1", "title" to "Logo draft", "client_tag" to "C-100")
        row("tasks", "id" to "t2", "title" to "Banner set", "client_tag" to "C-200")
        row("media_files", "id" to "m1", "title" to "Teaser cut", "url" to url, "type" to "VIDEO", "client_tag" to "C-100")
        row("media_files", "id" to "m2", "title" to "Poster proof", "url" to url, "type" to "IMAGE", "client_tag" to "C-200")
        // Notifications meant for one client carry TASK: plus its code in type. The ADMIN row
        // names no client, and the first test expects C-100 to see it along with its own.
        row("notifications", "id" to "n1", "title" to "Review", "message" to "For Sara", "type" to "TASK:C-100")
        row("notifications", "id" to "n2", "title" to "Review", "message" to "For Omid", "type" to "TASK:C-200")
        row("notifications", "id" to "n3", "title" to "Holiday", "message" to "Closed Friday", "type" to "ADMIN")
    }

    /**
     * Returns app.launch's result so a caller can take the activity with get(). It returns only
     * once m1's title is on screen, that is, after the portal has loaded C-100's data.
     */
    private fun enterPortal() = app.launch().also {
        app.waitForText("Log in")
        app.click("Client")
        app.type("Client code", "C-100")
        app.click("Enter portal")
        app.waitForText("Teaser cut")
    }

    /**
     * Reread on every call, so a waitFor around it sees each change the app makes on the server.
     */
    private fun serverMedia() = BackendStub.rows("media_files").first { it.getString("id") == "m1" }
    /**
     * Takes the first emission of the view model's repository flow, which is the local database's
     * current copy of m1.
     */
    private fun localMedia() = runBlocking { app.viewModel().repository.allMedia.first().first { it.id == "m1" } }

    @Test
    fun aClientSeesWhatIsMeantForItAndOpensMediaSignedThroughThePortal() {
        serverPortal()
        val activity = enterPortal().get()
        listOf("Logo draft", "For Sara", "Closed Friday").forEach { app.waitForText(it) }
        // hasTextNow checks without waiting; by now the rows awaited above have arrived, so
        // C-200's rows have had the same chance to show and must be absent.
        listOf("Banner set", "Poster proof", "For Omid").forEach { assertFalse(it, app.hasTextNow(it)) }

        app.click("Open")
        var opened: Intent? = null
        // Polls the shadow activity's started intents, keeping the last one read, until an
        // ACTION_VIEW intent appears. nextStartedActivity consumes each intent as it is read, so
        // it must be saved here.
        app.waitFor { shadowOf(activity).nextStartedActivity?.also { opened = it }?.action == Intent.ACTION_VIEW }
        val signed = opened!!.data.toString()
        // The opened link must be a signed object URL under acme's path.
        assertTrue(signed, signed.contains("/object/sign/media/acme/"))
        // Fetching the signed URL with CloudSyncManager's own HTTP client must return the uploaded
        // text, so the link resolves to the file uploaded in serverPortal.
        assertEquals("cut 1", CloudSyncManager.client.newCall(Request.Builder().url(signed).build()).execute().use { it.body?.string() })
    }

    @Test
    fun theClientsLikeAndCommentReachTheServersMedia() {
        serverPortal()
        enterPortal()
        app.tap("Like")
        // The server records the like as the client's code in the likes field.
        app.waitFor { serverMedia().optString("likes") == "C-100" }
        // The pipe in this text is expected to come back as a space. The server's comments field
        // uses a pipe between the client's name and the text.
        app.type("Your comment", "Love | it")
        app.tap("Send comment")
        app.waitFor { serverMedia().optString("comments") == "Sara Shop|Love   it" }
        app.waitForText("Sara Shop: Love   it")
    }

    @Test
    fun aRefusedLikeOrCommentIsTakenBackAndReported() {
        serverPortal()
        enterPortal()
        // Twenty actions use up the client's minute; the server's likes are back where they began.
        runBlocking { repeat(20) { CloudSyncManager.clientToggleMediaLike("C-100", "m1") } }
        app.tap("Like")
        app.waitFor { ShadowToast.getTextOfLatestToast() == "Too many requests. Please try again shortly." }
        // After the rate-limit refusal, the local like is taken back and likes is empty again.
        assertEquals("", localMedia().likes)

        // A second clients row for C-100 marked blocked. The comment that follows must fail with
        // the general error, not the rate-limit one.
        BackendStub.insertRow("clients", JSONObject().put("client_code", "C-100").put("is_blocked", true))
        app.type("Your comment", "Hello")
        app.tap("Send comment")
        app.waitFor { ShadowToast.getTextOfLatestToast() == "That didn't go through. Please try again." }
        assertEquals("", localMedia().comments)
        // Both copies stay empty: the local comment is taken back and the server never stored it.
        assertEquals("", serverMedia().optString("comments"))
    }

    @Test
    fun aRelaunchKeepsThePortalUntilTheClientLeaves() {
        serverPortal()
        enterPortal()
        // The task is added after entry, so seeing it after the relaunch shows that the relaunched
        // portal reads the server again.
        BackendStub.insertRow("tasks", JSONObject().put("id", "t3").put("workspace_code", "acme").put("title", "Final mix")
            .put("client_tag", "C-100"))
        // launchTo relaunches straight into client_home, which relies on the client code saved at
        // entry.
        app.launchTo("client_home")
        app.waitForText("Final mix")

        app.tap("Leave portal")
        app.waitFor { app.viewModel().currentScreen.value == "login" }
        // Leaving removes client_code from studio_settings, which is why the relaunch below lands
        // on login.
        assertNull(app.context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).getString("client_code", null))
        app.launchTo("login")
        app.waitForText("Log in")
    }
}
