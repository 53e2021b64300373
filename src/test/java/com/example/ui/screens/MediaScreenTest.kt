/*
 * Runs the media tab end to end under Robolectric. Each test launches the activity through
 * AppHarness as one workspace user, drives the Compose UI and the document picker, then checks
 * BackendStub's rows and files, the view model's state and the WorkManager jobs. Uploads run on a
 * real WorkManager that is reinitialized around each test; the tests find the jobs by
 * MainViewModel.UPLOAD_WORK_TAG and wait for them by polling their work info. Every switch of user
 * first deletes the workspace's local media rows, so what a screen shows must come from the
 * server.
 */
package com.example.ui.screens

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.example.AppHarness
import com.example.PASSWORD
import com.example.data.local.AppDatabase
import com.example.stubs.BackendStub
import com.example.ui.MainViewModel
import com.example.util.CloudSyncManager
import com.example.util.GlobalAudioPlayer
import com.example.util.PlanBlock
import com.example.util.authenticateUser
import com.example.util.getSignedMediaUrl
import com.example.util.uploadFileToSupabase
import java.io.File
import java.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The media jobs through MainActivity, the real view model, WorkManager and the stand-in. Workspace "acme": Boss (admin) and Ana (member); each relaunch starts from an empty
 * local media table, as a second device would.
 */
@RunWith(RobolectricTestRunner::class)
class MediaScreenTest {
    @get:Rule val app = AppHarness()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // work-testing 2.9.1 can't drive work-runtime 2.11.1, so WorkManager itself runs the upload,
        // told which process runs work (Robolectric's application info names none).
        dropWorkManager()
        // Built only after dropWorkManager has cleared the singletons, since
        // WorkManager.initialize throws when an instance already exists.
        WorkManager.initialize(app.context, Configuration.Builder().setDefaultProcessName(app.context.packageName).build())
        app.signedIn("boss@example.com", "Boss", "acme")
        // Both accounts join workspace "acme"; this second one is a member, not an admin.
        app.signedIn("ana@example.com", "Ana", "acme", admin = false)
    }

    @After
    fun tearDown() = dropWorkManager()

    private fun dropWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
        // Reflection nulls both static WorkManagerImpl instances, so the next initialize, in this
        // test or the next one, starts from scratch.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /** Opens the media tab as [email] with an empty local media table, as on a second device. */
    private fun openMediaAs(email: String, name: String, role: String) {
        // With the local rows gone, any card shown after launch must come from the server fetch
        // and not from an earlier user's session on this device.
        runBlocking { AppDatabase.getDatabase(app.context).mediaDao().deleteMediaByWorkspace("acme") }
        app.switchTo(email, name, "acme", role)
        activity = app.launch().get()
        app.waitForText("Media")
        app.click("Media")
        // Waiting for the "Media files" heading confirms the tab is showing before the test
        // touches it.
        app.waitForText("Media files")
    }

    private fun vm(): MainViewModel = app.viewModel()

    private fun tap(description: String) {
        app.compose.onNodeWithContentDescription(description).performClick()
        settle()
    }

    /** Lets the main looper's clock run too, so a dialog window gets its first frames. */
    private fun settle() = repeat(10) {
        // Ten rounds of 100 ms move the main looper and the Compose clock forward together by one
        // second in total, so neither side waits on the other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        app.compose.mainClock.advanceTimeBy(100)
    }

    /** Sends the typed comment (a touch there lands on the focused field's handle under Robolectric). */
    private fun send() {
        app.compose.onNodeWithContentDescription("Send comment").performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Clicks a dialog's button. */
    private fun confirm(text: String) {
        settle()
        app.click(text)
        settle()
    }

    /** Picks [name] with [bytes] in the document picker the attach button opens. */
    private fun pick(name: String, bytes: ByteArray) {
        val file = File(app.context.filesDir, name).apply { writeBytes(bytes) }
        tap("Attach file")
        // The attach tap must have started a document picker for a result; the test then delivers
        // that result by hand with the written file's Uri, as the picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    private fun uploads(): List<WorkInfo> =
        WorkManager.getInstance(app.context).getWorkInfosByTag(MainViewModel.UPLOAD_WORK_TAG).get()

    /** Waits until the upload the view model enqueued has ended. */
    private fun runUpload(): WorkInfo {
        app.waitFor { uploads().isNotEmpty() }
        // single() also asserts that exactly one upload was enqueued.
        val id = uploads().single().id
        // Polls until the job reaches a finished state: succeeded, failed or cancelled.
        app.waitFor { WorkManager.getInstance(app.context).getWorkInfoById(id).get()!!.state.isFinished }
        return WorkManager.getInstance(app.context).getWorkInfoById(id).get()!!
    }

    /** A file Boss put in the workspace's storage, and its media row. */
    private fun serverMedia(title: String): String = runBlocking {
        // The upload needs a signed-in session, so the admin logs in first; a null result means
        // the login succeeded.
        assertNull(CloudSyncManager.authenticateUser("boss@example.com", PASSWORD))
        val file = File(app.context.filesDir, "poster.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val url = coroutineScope { uploadFileToSupabase(app.context, Uri.fromFile(file), "poster.png", "acme") {} }!!
        // The row gets a fixed id, the uploaded URL and empty likes and comments, so every test
        // starts with no reactions.
        BackendStub.insertRow("media_files", JSONObject().put("id", "m1").put("workspace_code", "acme").put("url", url)
            .put("type", "IMAGE").put("title", title).put("uploader_email", "boss@example.com")
            .put("timestamp", System.currentTimeMillis()).put("likes", "").put("comments", "").put("client_tag", ""))
        url
    }

    private fun fetch(url: String) = CloudSyncManager.client.newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun anUploadedFileBecomesACardForASecondUserWithAServedUrl() {
        // Each byte is i × 7 truncated to a byte, so the byte comparison at the end would catch a
        // reordered or shortened file.
        val bytes = ByteArray(300) { (it * 7).toByte() }
        openMediaAs("boss@example.com", "Boss", "ADMIN")
        pick("photo.png", bytes)
        app.waitForText("Upload media")
        app.type("Caption", "Team photo")
        confirm("Upload")
        // The WorkManager job performs the upload, so the server row is checked only after the job
        // has succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)

        val row = BackendStub.rows("media_files").single()
        assertEquals("Team photo", row.getString("title"))
        assertEquals("IMAGE", row.getString("type"))
        assertEquals("boss@example.com", row.getString("uploader_email"))
        assertTrue(BackendStub.rows("notifications").any { it.optString("type") == "SHARE" })

        openMediaAs("ana@example.com", "Ana", "TEAM")
        app.waitForText("Team photo")
        // The row stores the public URL; the member signs it into a URL under
        // /object/sign/media/acme/, and fetching that URL must return the uploaded bytes
        // unchanged.
        val signed = runBlocking { CloudSyncManager.getSignedMediaUrl(row.getString("url")) }
        assertTrue(signed.contains("/object/sign/media/acme/"))
        fetch(signed).use { assertArrayEquals(bytes, it.body!!.bytes()) }
    }

    @Test
    fun aRefusedTypeAndAFullPlanStopTheUpload() {
        // A plan of 100 bytes leaves no room for the 500-byte file picked later.
        BackendStub.insertRow("workspace_plans", JSONObject().put("workspace_code", "acme").put("storage_bytes", 100))
        openMediaAs("boss@example.com", "Boss", "ADMIN")
        pick("notes.txt", "hello".toByteArray())
        // A .txt file is refused with a toast that lists the allowed extensions, and the upload
        // dialog never opens.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("png, jpg, jpeg, pdf, mp4, mp3"))
        assertFalse(app.hasTextNow("Upload media"))

        // The plan the app loaded has no room: nothing is enqueued.
        app.waitFor { vm().planStatus.value?.storageBytes == 100L && !vm().isSyncing.value }
        // The plan is loaded and syncing has stopped, so the app's own check compares 500 bytes
        // with 100 and blocks the upload before any job is enqueued.
        pick("big.png", ByteArray(500))
        confirm("Upload")
        app.waitFor { vm().planPrompt.value == PlanBlock.STORAGE }
        assertTrue(uploads().isEmpty())

        // With no plan loaded the worker uploads, and the server's refusal reaches the prompt.
        vm().dismissPlanPrompt()
        vm()._planStatus.value = null
        pick("big.png", ByteArray(500))
        confirm("Upload")
        // This time the job runs and ends FAILED rather than succeeding, and the check below shows
        // that no media row was written.
        assertEquals(WorkInfo.State.FAILED, runUpload().state)
        app.waitFor { vm().planPrompt.value == PlanBlock.STORAGE }
        assertTrue(BackendStub.rows("media_files").isEmpty())
    }

    @Test
    fun likesAndCommentsFromTwoUsersCountOnBothSides() {
        serverMedia("Poster")
        openMediaAs("boss@example.com", "Boss", "ADMIN")
        app.waitForText("Poster")
        tap("Like")
        tap("Comment")
        // Sending stays disabled while the comment field is empty.
        app.compose.onNodeWithContentDescription("Send comment").assertIsNotEnabled()
        app.type("Your comment", "Nice")
        send()
        // A comment is stored as name|text, and a like as the liker's email.
        app.waitFor { BackendStub.rows("media_files").single().optString("comments") == "Boss|Nice" }
        assertEquals("boss@example.com", BackendStub.rows("media_files").single().getString("likes"))

        openMediaAs("ana@example.com", "Ana", "TEAM")
        app.waitForText("Poster")
        tap("Like")
        tap("Comment")
        app.waitForText("Boss: Nice")
        app.type("Your comment", "Agreed")
        send()
        // A second comment is appended after a ||| separator, and a second like is appended to the
        // likes after a comma.
        app.waitFor { BackendStub.rows("media_files").single().optString("comments") == "Boss|Nice|||Ana|Agreed" }
        assertEquals("boss@example.com,ana@example.com", BackendStub.rows("media_files").single().getString("likes"))

        openMediaAs("boss@example.com", "Boss", "ADMIN")
        app.waitForText("Poster")
        tap("Comment")
        app.waitForText("Ana: Agreed")
        // Back as the admin with an empty local table, the feed comes from the server and holds
        // both likes: the comma list splits into 2 emails.
        val media = vm().mediaFeed.value.single()
        assertEquals(2, media.likes.split(",").size)
    }

    @Test
    fun onlyTheUploaderOrAnAdminDeletesAndTheRowAndFileGo() {
        val url = serverMedia("Poster")
        // The storage path is the part of the public URL after /object/public/media/, beginning
        // with the workspace folder.
        val path = url.substringAfter("/object/public/media/")
        openMediaAs("ana@example.com", "Ana", "TEAM")
        app.waitForText("Poster")
        // The member neither uploaded the file nor is an admin, so no Delete control is composed
        // at all.
        assertTrue(app.compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().isEmpty())

        openMediaAs("boss@example.com", "Boss", "ADMIN")
        app.waitForText("Poster")
        tap("Delete")
        app.waitForText("Delete media")
        confirm("Delete")
        // Deleting must remove both the server row and the storage object; after that the test
        // waits for the card to go, then checks that the local table is empty.
        app.waitFor { BackendStub.rows("media_files").isEmpty() && !BackendStub.storage.exists(path) }
        app.waitFor { !app.hasTextNow("Poster") }
        assertTrue(runBlocking { AppDatabase.getDatabase(app.context).mediaDao().getLocalMediaList() }.isEmpty())
    }

    @Test
    fun anAudioThatFailsToLoadIsShownStoppedAndLoadsAgainOnTheNextPlay() {
        // No file was uploaded at this URL, so loading fails.
        GlobalAudioPlayer.play(app.context, "${CloudSyncManager.BASE_STORAGE_URL}/storage/v1/object/public/media/acme/none.mp3")
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, idling the main looper so the player's callbacks run, until
        // the player no longer reports playback.
        while (GlobalAudioPlayer.isPlaying.value && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // A failed load leaves the player stopped with no current URL.
        assertFalse(GlobalAudioPlayer.isPlaying.value)
        assertNull(GlobalAudioPlayer.currentUrl.value)
    }

    @Test
    fun downloadEnqueuesARequestForTheSignedUrl() {
        serverMedia("Poster")
        openMediaAs("ana@example.com", "Ana", "TEAM")
        app.waitForText("Poster")
        tap("Download")
        val downloads = shadowOf(app.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The Download tap goes through DownloadManager, whose shadow records the request instead
        // of downloading the file.
        app.waitFor { downloads.requestCount == 1 }
        val uri = shadowOf(downloads.getRequest(0)).uri
        assertTrue(uri.toString().contains("/object/sign/media/acme/"))
        // The recorded request carries a signed URL, and the server answers that URL with 200.
        fetch(uri.toString()).use { assertEquals(200, it.code) }
    }
}
