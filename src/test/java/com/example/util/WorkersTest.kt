/*
 * Runs SyncWorker and UploadWorker through a live WorkManager against BackendStub, and calls
 * CloudSyncManager.fetchWorkspaceData directly. Before each test the process-wide Room and
 * WorkManager singletons are cleared, WorkManager is initialised and the backend is reset. A user
 * then signs up and creates workspace acme. Each test seeds local tasks or server rows, runs a
 * worker to its end state, and compares the local database and server rows. The sync tests pin the
 * rule that a local row is deleted only when the fetch succeeded and the row is old, never when it
 * was made moments ago.
 */
package com.example.util

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.workDataOf
import com.example.data.local.AppDatabase
import com.example.data.local.TaskEntity
import com.example.stubs.BackendStub
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * SyncWorker and UploadWorker run by WorkManager, against the stand-in. (work-testing 2.9.1 can't
 * drive the app's work-runtime 2.11.1, so WorkManager itself is started for each test.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkersTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so that after dropInstances the DAO comes from the current database and not from
     * one opened by an earlier test.
     */
    private val tasks get() = AppDatabase.getDatabase(context).taskDao()

    @Before
    fun setUp() {
        // Must run before WorkManager.initialize, which throws if an instance already exists.
        dropInstances()
        // Robolectric's application info names no process, so WorkManager is told which one runs work.
        WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(context.packageName).build())
        BackendStub.start()
        // start returns the running server when it is already up, so reset is what gives each test
        // empty tables, accounts and storage.
        BackendStub.reset()
        CloudSyncManager.init(context)
        runBlocking {
            // The test expects null from a sign-up that goes through; workspace acme is then owned
            // by this user.
            assertNull(signUpUser("ana@example.com", "secret123"))
            assertTrue(CloudSyncManager.createMyWorkspace("acme", "Ana", "1").ok)
        }
    }

    @After
    fun tearDown() = dropInstances()

    /** Each test has its own data directory: the process-wide Room and WorkManager instances must not outlive it. */
    private fun dropInstances() {
        // Clears Room's private static INSTANCE by reflection, so the next getDatabase opens a
        // database in this test's data directory.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // WorkManagerImpl holds two static instances; both must be cleared, or getInstance would
        // return the one bound to the previous test.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    /** The session the view model saves at log-in. */
    private fun savedSession() {
        // commit writes synchronously, so the session is on disk before a worker reads it.
        context.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE).edit()
            .putString("auto_email", "ana@example.com").putString("auto_code", "acme").commit()
    }

    /**
     * ageMillis moves the timestamp back. That age decides whether a sync treats a row that is
     * missing on the server as deleted there or as not yet uploaded.
     */
    private fun localTask(id: String, ageMillis: Long) = runBlocking {
        tasks.insertTask(TaskEntity(
            id = id, title = id, description = "", status = "TODO", jalaliDate = "", creatorEmail = "ana@example.com",
            assignedEmail = "ana@example.com", shared = true, timestamp = System.currentTimeMillis() - ageMillis,
            workspaceSyncCode = "acme"
        ))
    }

    /** Runs one [worker] through WorkManager and waits for its end state. */
    private fun run(worker: Class<out ListenableWorker>, input: Data = Data.EMPTY): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(worker).setInputData(input).build()
        // result.get() blocks until the request is stored, so the first getWorkInfoById below
        // finds it.
        WorkManager.getInstance(context).enqueue(request).result.get()
        val end = System.currentTimeMillis() + 20_000
        // Polls every 20 ms and idles the main looper so main-thread posts run. After 20 seconds
        // it returns the unfinished state, which then fails the caller's assertion.
        while (true) {
            val state = WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!.state
            if (state.isFinished || System.currentTimeMillis() > end) return state
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun runSync() = run(SyncWorker::class.java)
    private fun localIds() = runBlocking { tasks.getLocalTasksList().map { it.id }.toSet() }

    @Test
    fun aSyncBringsServerTasksInAndDropsTheOnesTheServerDeletedButNotNewOnes() {
        savedSession()
        BackendStub.insertRow("tasks", JSONObject().put("id", "on-server").put("title", "Plan shoot")
            .put("workspace_code", "acme").put("shared", true))
        // Ten minutes old and absent from the server, so the sync takes it as deleted there.
        localTask("deleted-on-server", ageMillis = 10 * 60_000)
        // Just made and not on the server yet, so it must survive the sync.
        localTask("made-just-now", ageMillis = 0)

        assertEquals(WorkInfo.State.SUCCEEDED, runSync())
        assertEquals(setOf("on-server", "made-just-now"), localIds())
    }

    @Test
    fun aFailedFetchDeletesNothingAndNoSessionFetchesNothing() {
        // Old enough to be dropped, so it survives only if no fetch is counted as successful.
        localTask("kept", ageMillis = 10 * 60_000)
        // No saved session: nothing to pull, and no retry.
        assertEquals(WorkInfo.State.SUCCEEDED, runSync())
        // A session the server refuses: no section succeeds, so no local row counts as deleted.
        savedSession()
        // A token that is not a JWT makes the server refuse every request; the end state of the
        // next run is ignored, and only the local rows matter.
        CloudSyncManager.saveTokens("not.a.jwt", "bad-refresh")
        runSync()
        assertEquals(setOf("kept"), localIds())
    }

    @Test
    fun theFetchReturnsOnlyOnceEveryRowHasReachedItsCallback() = runBlocking {
        repeat(3) { i ->
            BackendStub.insertRow("tasks", JSONObject().put("id", "t$i").put("title", "T$i").put("workspace_code", "acme"))
        }
        val stored = mutableSetOf<String>()
        // onTaskFetched waits a second for each row, so the assertions fail if fetchWorkspaceData
        // returns before every callback has finished.
        val result = CloudSyncManager.fetchWorkspaceData(
            "acme", "default", onUserFetched = {},
            onTaskFetched = { delay(1_000); stored += it.id },
            onChatFetched = {}, onNotificationFetched = {}, onMediaFetched = {}, onClientFetched = {},
            onGroupFetched = {}, onMemberFetched = {}, onTextMessageFetched = {}, onPollFetched = {},
            onReactionFetched = {}, onSyncError = {}, language = "EN"
        )
        assertTrue(result.tasksSucceeded)
        assertEquals(setOf("t0", "t1", "t2"), stored)
    }

    @Test
    fun anUploadStoresTheMediaLocallyAndOnTheServerAndDropsTheCachedCopy() = runBlocking {
        val file = File(context.cacheDir, "cut.mp4").apply { writeText("frames") }
        // The input keys are the ones UploadWorker reads; the file sits in the cache directory,
        // which the worker is expected to empty.
        val state = run(UploadWorker::class.java, workDataOf(
            "FILE_PATH" to file.absolutePath, "FILE_NAME" to "cut.mp4", "TYPE" to "VIDEO",
            "UPLOADER_EMAIL" to "ana@example.com", "WORKSPACE_SYNC_CODE" to "acme", "APP_LANGUAGE" to "EN",
            "CAPTION" to "First cut"
        ))

        assertEquals(WorkInfo.State.SUCCEEDED, state)
        // single() also fails if the upload stored no media row or more than one.
        val media = AppDatabase.getDatabase(context).mediaDao().getLocalMediaList().single()
        assertEquals("First cut", media.title)
        assertEquals(listOf(media.id), BackendStub.rows("media_files").map { it.getString("id") })
        // Once uploaded, the cached source file is deleted.
        assertFalse(file.exists())
    }
}
