/*
 * Runs as a background coroutine job that mirrors one cloud workspace into the local database. It
 * reads the saved sync code, fetches every entity kind through CloudSyncManager callbacks that
 * write into StudioRepository, and records the IDs it saw in shared sets. Deletion passes then
 * remove local records missing from those sets, so they must run after the fetch returns. Each
 * pass runs only for an entity kind whose fetch reported success, and widgets are refreshed at the
 * end.
 */
package com.example.util

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.local.AppDatabase
import com.example.data.local.UserEntity
import com.example.data.repository.StudioRepository
import com.example.widget.LumiVoxWidgetProvider
import kotlinx.coroutines.flow.first

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        private const val TAG = "SyncWorker"
    }

    /**
     * Returns success when there is nothing to sync or the sync finishes, and retry on any
     * exception so WorkManager schedules another attempt.
     */
    override suspend fun doWork(): Result {
        Log.d(TAG, "Background Periodic SyncWorker started execution.")
        val prefs = applicationContext.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE)
        // A missing key and a stored null both become an empty string, which the blank check below
        // treats as no workspace.
        val autoCode = prefs.getString("auto_code", "") ?: ""
        
        if (autoCode.isBlank()) {
            Log.d(TAG, "No active workspace sync code found. Skipping sync.")
            return Result.success()
        }
        
        try {
            val db = AppDatabase.getDatabase(applicationContext)
            val repo = StudioRepository(
                db.userDao(), db.taskDao(), db.chatDao(), db.notificationDao(),
                db.mediaDao(), db.clientDao(), db.pollDao(), db.groupDao(), db.reactionDao()
            )
            
            // The fetch callbacks fill these sets, and afterwards they serve as the list of
            // records that still exist remotely.
            val syncedUserEmails = mutableSetOf<String>()
            val syncedTaskIds = mutableSetOf<String>()
            val syncedMediaIds = mutableSetOf<String>()
            val syncedClientCodes = mutableSetOf<String>()
            
            // Local tasks and media newer than this are never deleted as missing. For example, a
            // task stamped 30,000 ms ago survives, but one stamped 90,000 ms ago is removed if the
            // cloud did not return it.
            val gracePeriodMillis = 60000L // 60 seconds grace period
            
            val result = CloudSyncManager.fetchWorkspaceData(
                projectId = "default",
                syncCode = autoCode,
                onUserFetched = { cloudUser ->
                    repo.insertUser(cloudUser)
                    syncedUserEmails.add(cloudUser.email)
                },
                onTaskFetched = { cloudTask ->
                    repo.syncTask(cloudTask)
                    syncedTaskIds.add(cloudTask.id)
                },
                onChatFetched = { cloudChat ->
                    repo.insertChatMessage(cloudChat)
                },
                onNotificationFetched = { cloudNotif ->
                    if (!com.example.util.DismissedNotifications.isDismissed(applicationContext, cloudNotif.title, cloudNotif.message, cloudNotif.timestamp)) {
                        // Matching on title, message and timestamp means a repeated sync does not
                        // insert the same notification twice. Notifications the user dismissed
                        // were already filtered out by the check above.
                        val exists = repo.existsNotification(cloudNotif.title, cloudNotif.message, cloudNotif.timestamp)
                        if (!exists) {
                            repo.insertNotification(cloudNotif)
                        }
                    }
                },
                onMediaFetched = { cloudMedia ->
                    repo.syncMedia(cloudMedia)
                    syncedMediaIds.add(cloudMedia.id)
                },
                onClientFetched = { cloudClient ->
                    repo.syncClient(cloudClient)
                    syncedClientCodes.add(cloudClient.clientCode)
                },
                onPollFetched = { cloudPoll ->
                    repo.syncPoll(cloudPoll)
                },
                onReactionFetched = { cloudReaction ->
                    repo.insertReaction(cloudReaction)
                },
                onTextMessageFetched = { cloudMsg ->
                    ensureUserExists(repo, cloudMsg.senderEmail)
                    repo.insertTextMessage(cloudMsg)
                },
                onGroupFetched = {},
                onMemberFetched = {},
                onSyncError = {},
                language = "EN"
            )
            
            // Remote deletion propagation for Tasks
            if (result.tasksSucceeded) {
                // Only shared tasks can be deleted. The success guard matters because after a
                // failed fetch the ID set would be empty and every shared task would look deleted.
                repo.getLocalTasksList().forEach { localTask ->
                    if (localTask.shared && !syncedTaskIds.contains(localTask.id) && System.currentTimeMillis() - localTask.timestamp >= gracePeriodMillis) {
                        repo.deleteTaskById(localTask.id)
                    }
                }
            }
            
            // Remote deletion propagation for Users
            if (result.usersSucceeded) {
                // The signed-in user and the "system" entry are never deleted. Unlike tasks and
                // media, users get no grace period.
                val currentUserEmail = prefs.getString("auto_email", "") ?: ""
                repo.getLocalUsersList().forEach { localUser ->
                    if (localUser.email != currentUserEmail && localUser.email != "system") {
                        if (!syncedUserEmails.contains(localUser.email)) {
                            repo.deleteUser(localUser)
                        }
                    }
                }
            }
            
            // Remote deletion propagation for Media
            if (result.mediaSucceeded) {
                // first() takes a single snapshot of the media flow instead of collecting it
                // continuously.
                val localMediaFiles = repo.getAllMedia().first()
                localMediaFiles.forEach { localMedia ->
                    if (localMedia.workspaceSyncCode == autoCode && !syncedMediaIds.contains(localMedia.id) && System.currentTimeMillis() - localMedia.timestamp >= gracePeriodMillis) {
                        repo.deleteMedia(localMedia)
                    }
                }
            }
            
            // Remote deletion propagation for Clients
            if (result.clientsSucceeded) {
                // Clients are compared by clientCode, not ID, and get no grace period.
                repo.getLocalClientsList().forEach { localClient ->
                    if (localClient.workspaceSyncCode == autoCode && !syncedClientCodes.contains(localClient.clientCode)) {
                        repo.deleteClient(localClient)
                    }
                }
            }
            
            LumiVoxWidgetProvider.refreshAll(applicationContext)
            Log.d(TAG, "Background periodic sync completed successfully.")
            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Background periodic sync execution failed: ${e.localizedMessage}")
            // Records already written before the failure stay in the database. The retry simply
            // overwrites or skips them through the same repository calls.
            return Result.retry()
        }
    }


    suspend fun ensureUserExists(repository: StudioRepository, email: String) {
        if (email.isBlank() || email == "system") return
        val existing = repository.getUserByEmail(email)
        if (existing == null) {
            val namePart = email.substringBefore("@")
            repository.insertUser(
                UserEntity(
                    email = email,
                    displayName = namePart,
                    isVerified = true
                )
            )
        }
    }
}
