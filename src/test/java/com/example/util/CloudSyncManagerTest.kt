/*
 * Tests CloudSyncManager against BackendStub under Robolectric: sign-up and login, token refresh
 * and session expiry, pushing and fetching rows, plan refusals, uploading, signing and deleting
 * files, and realtime callbacks. Each test starts with the backend reset and the manager
 * initialized with the application context. Each test ends by stopping its realtime listeners and
 * its message subscription, so no listener carries over into the next test. Most tests first sign
 * up one account and create workspace "acme" through signedInWorkspace.
 */
package com.example.util

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.ClientEntity
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.stubs.BackendStub
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CloudSyncManager against the backend stand-in on 127.0.0.1 (the manifest's BACKEND_URL). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudSyncManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val email = "ana@example.com"

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        CloudSyncManager.init(context)
    }

    @After
    fun tearDown() {
        CloudSyncManager.stopRealtimeListeners()
        CloudSyncManager.unsubscribeNewMessages()
    }

    /** A signed-in admin of workspace "acme". */
    private suspend fun signedInWorkspace() {
        // A null result from sign-up is taken as success.
        assertNull(signUpUser(email, "secret123"))
        assertTrue(CloudSyncManager.createMyWorkspace("acme", "Ana", "1").ok)
    }

    private fun task(id: String, title: String) = TaskEntity(
        id = id, title = title, description = "", status = "TODO", jalaliDate = "",
        creatorEmail = email, assignedEmail = email
    )

    @Test
    fun signUpThenLogInKeepsTheSessionAndAWrongPasswordIsRefused() = runBlocking {
        assertNull(signUpUser(email, "secret123"))
        assertNull(CloudSyncManager.authenticateUser(email, "secret123"))
        val token = CloudSyncManager.currentAccessToken
        assertNotNull(token)
        // init restores the saved session.
        CloudSyncManager.init(context)
        assertEquals(token, CloudSyncManager.currentAccessToken)

        // A wrong password returns an error text instead of null.
        assertEquals("ایمیل یا رمز عبور اشتباه است.", CloudSyncManager.authenticateUser(email, "wrong-pass"))
    }

    @Test
    fun anExpiredTokenIsRefreshedOnA401AndTheCallRetried() = runBlocking {
        signedInWorkspace()
        val before = CloudSyncManager.currentAccessToken
        // Two hours on, the server finds the one-hour token expired while the device does not.
        BackendStub.setClockOffset(2 * 3_600_000L)
        // pushTask gets a 401, refreshes the token and retries. It still returns true, the token
        // changes, and exactly one row is written.
        assertTrue(CloudSyncManager.pushTask("acme", task("t1", "After expiry")))
        assertNotEquals(before, CloudSyncManager.currentAccessToken)
        assertEquals(1, BackendStub.rows("tasks").size)
    }

    @Test
    fun aRejectedRefreshTokenExpiresTheSession() = runBlocking {
        signedInWorkspace()
        // The server forgets every account, so the token and its refresh token are refused.
        BackendStub.reset()
        // The refresh is refused too, so the call returns null and the manager sets
        // sessionExpired.
        assertNull(CloudSyncManager.fetchWorkspacePlan())
        assertTrue(CloudSyncManager.sessionExpired.value)
    }

    @Test
    fun aPushedRowReachesFetchWorkspaceDataCallback() = runBlocking {
        signedInWorkspace()
        assertTrue(CloudSyncManager.pushTask("acme", task("t1", "Draft")))
        // A second push of the same id replaces the row.
        assertTrue(CloudSyncManager.pushTask("acme", task("t1", "Plan shoot")))

        // The task callback completes a deferred that is awaited with a 5-second timeout, so the
        // test does not assume the callback has already run when fetchWorkspaceData returns.
        val fetched = CompletableDeferred<TaskEntity>()
        val result = CloudSyncManager.fetchWorkspaceData(
            "acme", "default", onUserFetched = {}, onTaskFetched = { fetched.complete(it) },
            onChatFetched = {}, onNotificationFetched = {}, onMediaFetched = {}, onClientFetched = {},
            onGroupFetched = {}, onMemberFetched = {}, onTextMessageFetched = {}, onPollFetched = {},
            onReactionFetched = {}, onSyncError = {}, language = "EN"
        )
        // Only the user, task and poll flags are checked. The fetched task must carry the second
        // title and the workspace code passed to the fetch.
        assertTrue(result.usersSucceeded && result.tasksSucceeded && result.pollsSucceeded)
        val task = withTimeout(5_000) { fetched.await() }
        assertEquals("t1" to "Plan shoot", task.id to task.title)
        assertEquals("acme", task.workspaceSyncCode)
    }

    @Test
    fun aPlanRefusalOfAWriteReachesThePlanPrompt() = runBlocking {
        assertNull(signUpUser(email, "secret123"))
        val created = CloudSyncManager.createMyWorkspace("acme", "Ana", "1")
        assertEquals(CloudSyncManager.CreateWorkspaceResult(true, "", true), created)
        // The same account is refused a second workspace.
        assertFalse(CloudSyncManager.createMyWorkspace("other", "Ana", "1").ok)

        // Started undispatched, the collector subscribes to planRefusals before the pushes run, so
        // the refusal emitted during the second push is not missed.
        val refusal = async(start = CoroutineStart.UNDISPATCHED) { CloudSyncManager.planRefusals.first() }
        // The free trial holds one client.
        assertTrue(CloudSyncManager.pushClient("acme", ClientEntity("c1", "One")))
        // The second client goes past the one-client limit, so the push fails and CLIENTS is
        // reported.
        assertFalse(CloudSyncManager.pushClient("acme", ClientEntity("c2", "Two")))
        assertEquals(PlanBlock.CLIENTS, withTimeout(5_000) { refusal.await() })
    }

    @Test
    fun aFileIsUploadedSignedAndDeleted() = runBlocking {
        signedInWorkspace()
        // The file name contains a space, and the resulting URL is still expected under the public
        // media/acme/ path.
        val file = File(context.cacheDir, "clip one.txt").apply { writeText("hello") }
        val url = coroutineScope { uploadFileToSupabase(context, Uri.fromFile(file), "clip one.txt", "acme") {} }
        assertNotNull(url)
        assertTrue(url!!.startsWith("${CloudSyncManager.BASE_STORAGE_URL}/storage/v1/object/public/media/acme/"))

        // Signing turns the public URL into one under /object/sign/media/acme/ that serves the
        // stored bytes.
        val signed = CloudSyncManager.getSignedMediaUrl(url)
        assertTrue(signed.contains("/object/sign/media/acme/"))
        fun fetch() = CloudSyncManager.client.newCall(Request.Builder().url(signed).build()).execute()
            .use { it.code to it.body?.string() }
        assertEquals(200 to "hello", fetch())

        CloudSyncManager.deleteFileFromStorage(url)
        // After deletion, the same signed URL no longer answers 200.
        assertNotEquals(200, fetch().first)
    }

    @Test
    fun serverChangesReachTheRealtimeCallbacks() = runBlocking {
        signedInWorkspace()
        val task = CompletableDeferred<TaskEntity>()
        val message = CompletableDeferred<TextMessageEntity>()
        // Both listeners are registered before the loop, which keeps inserting until each callback
        // has fired at least once.
        CloudSyncManager.startRealtimeSync("acme", onTaskFetched = { task.complete(it) })
        CloudSyncManager.listenForNewMessages { message.complete(it) }
        // Changes made before a socket has joined are not sent to it, so they repeat until seen.
        withTimeout(10_000) {
            var n = 0
            while (!task.isCompleted || !message.isCompleted) {
                n++
                BackendStub.insertRow("tasks", JSONObject().put("id", "t1").put("title", "Live $n").put("workspace_code", "acme"))
                BackendStub.insertRow("text_messages", JSONObject().put("messageid", "m$n").put("senderemail", email)
                    .put("receiveremail", "All").put("messagetext", "hi").put("timestamp", n))
                delay(200)
            }
        }
        // Every round uses the same task id and message text, so these checks pass whichever round
        // was received.
        assertEquals("t1", task.await().id)
        assertEquals("hi", message.await().messageText)
    }
}
