/*
 * Uploads one cached file in the background, records it as a media row in the local database, and
 * syncs that row and a notice to the cloud workspace, while one status notification keeps the user
 * informed. UploadWorker.doWork reads all its settings from the work's input data and posts a
 * progress notification. It gets a public URL either from a row an earlier run stored or by
 * uploading the file, then stores and pushes a MediaEntity keyed by the work id. The progress,
 * success and failure notices share notification id 101, so each one replaces the one before. The
 * result decides the cached file's fate: success or failure deletes it, while a retry keeps it for
 * the next run.
 */
package com.example.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.example.R
import com.example.data.local.AppDatabase
import com.example.data.local.MediaEntity
import com.example.data.repository.StudioRepository
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * Holds no state between runs: everything arrives in inputData, and the work id ties a run and its
 * retries to one media row.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        private const val TAG = "UploadWorker"
    }

    override suspend fun doWork(): Result {
        // Only FILE_PATH is required and every other key has a default, so an absent APP_LANGUAGE
        // yields the Persian texts and an absent caption or client tag reads as blank.
        val filePath = inputData.getString("FILE_PATH") ?: return Result.failure()
        val fileName = inputData.getString("FILE_NAME") ?: "file"
        val type = inputData.getString("TYPE") ?: "OTHER"
        val uploaderEmail = inputData.getString("UPLOADER_EMAIL") ?: "anonymous@example.com"
        val workspaceSyncCode = inputData.getString("WORKSPACE_SYNC_CODE") ?: ""
        val appLanguage = inputData.getString("APP_LANGUAGE") ?: "FA"
        val clientTag = inputData.getString("CLIENT_TAG") ?: ""
        val caption = inputData.getString("CAPTION") ?: ""
        val associatedTaskId = inputData.getString("ASSOCIATED_TASK_ID") ?: ""

        val file = File(filePath)
        // A missing file ends the work before any channel or notification exists, and this check
        // also covers a retry whose kept file has since been removed.
        if (!file.exists()) {
            Log.e(TAG, "Cached file does not exist at $filePath")
            return Result.failure()
        }

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "upload_channel"

        // Channels exist only from API 26, and older versions ignore the builder's channel id;
        // creating it again on a later run keeps a single channel under this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                if (appLanguage == "FA") "سرویس بارگذاری پس‌زمینه" else "Background Upload Service",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }

        val initialTitle = if (appLanguage == "FA") "در حال آپلود $fileName" else "Uploading $fileName"
        val initialText = if (appLanguage == "FA") "در حال انجام..." else "In progress..."

        // Kept in a variable so the progress callback can update this same builder and repost it,
        // and ongoing stops the user swiping the notice away during the upload.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle(initialTitle)
            .setContentText(initialText)
            .setSmallIcon(R.drawable.ic_notification_shutter)
            .setProgress(100, 0, false)
            .setOngoing(true)

        notificationManager.notify(101, notificationBuilder.build())

        // Starts as failure so that a throwable that is not an Exception, which no catch sets,
        // still lets the finally block delete the file.
        var finalResult: Result = Result.failure()
        // The progress callback scales its value by 100 and truncates, so 0.457 shows as 45
        // percent in the notification and in the worker's progress data under the key progress.
        try {
            // Upload file to Supabase, tracking percentage increments. A retry finds the row an
            // earlier run stored under this work's id and reuses its URL instead of uploading again.
            val publicUrl = AppDatabase.getDatabase(applicationContext).mediaDao().getLocalMediaList()
                .find { it.id == id.toString() }?.url ?: coroutineScope { uploadFileToSupabase(
                context = applicationContext,
                uri = Uri.fromFile(file),
                fileName = fileName,
                workspaceCode = workspaceSyncCode,
                onProgress = { progressPercent ->
                    val percentInt = (progressPercent * 100).toInt()
                    notificationBuilder.setProgress(100, percentInt, false)
                    notificationBuilder.setContentText("${percentInt}%")
                    notificationManager.notify(101, notificationBuilder.build())
                    setProgressAsync(Data.Builder().putInt("progress", percentInt).build())
                }
            ) }

            // A null URL means there was no stored row and no successful upload, and this is
            // treated as final rather than retried.
            if (publicUrl != null) {
                // Save item to Room local storage
                val database = AppDatabase.getDatabase(applicationContext)
                // Built from nine DAOs of the same database instance, of which only insertMedia is
                // used here.
                val repository = StudioRepository(
                    database.userDao(),
                    database.taskDao(),
                    database.chatDao(),
                    database.notificationDao(),
                    database.mediaDao(),
                    database.clientDao(),
                    database.pollDao(),
                    database.groupDao(),
                    database.reactionDao()
                )
                // A caption of '  Studio shoot ' becomes 'Studio shoot', while a blank caption
                // with English set and file a.jpg gives 'Cloud Archive (a.jpg)'.
                val mediaTitle = if (caption.isNotBlank()) caption.trim() else if (appLanguage == "FA") "آرشیو ابری ($fileName)" else "Cloud Archive ($fileName)"
                val mediaEntity = MediaEntity(
                    id = id.toString(),
                    title = mediaTitle,
                    url = publicUrl,
                    type = type,
                    clientTag = clientTag,
                    uploaderEmail = uploaderEmail,
                    workspaceSyncCode = workspaceSyncCode,
                    associatedTaskId = associatedTaskId
                )
                // Runs before pushMedia, so the local row exists even when the push fails and a
                // retry is scheduled. The work's id keeps a retry to this one row.
                repository.insertMedia(mediaEntity)

                // Push media sync item to the cloud
                val success = CloudSyncManager.pushMedia(
                    syncCode = workspaceSyncCode,
                    media = mediaEntity
                )

                if (success) {
                    // Send remote notification about the upload
                    val notificationTitleLocalized = if (appLanguage == "FA") "آپلود رسانه جدید" else "New Media Uploaded"
                    // Only the English message includes the public URL.
                    val notificationMessageLocalized = if (appLanguage == "FA") {
                        "فایل $fileName در فضای ابری بارگذاری شد"
                    } else {
                        "File $fileName was uploaded to cloud: $publicUrl"
                    }

                    // A client tag c7 gives the type SHARE:c7, and a blank tag gives plain SHARE.
                    val actionId = if (clientTag.isNotBlank()) {
                        "SHARE:$clientTag"
                    } else {
                        "SHARE"
                    }

                    CloudSyncManager.pushNotification(
                        syncCode = workspaceSyncCode,
                        title = notificationTitleLocalized,
                        message = notificationMessageLocalized,
                        type = actionId
                    )

                    // Show success local notification
                    val successTitle = if (appLanguage == "FA") "بارگذاری تکمیل شد" else "Upload Complete"
                    val successText = if (appLanguage == "FA") "فایل با موفقیت آپلود شد" else "File uploaded successfully."

                    // A fresh builder with no progress bar and no ongoing flag, posted under id
                    // 101, replaces the progress notice with one the user can dismiss and that
                    // clears on tap.
                    val successNotification = NotificationCompat.Builder(applicationContext, channelId)
                        .setContentTitle(successTitle)
                        .setContentText(successText)
                        .setSmallIcon(R.drawable.ic_notification_shutter)
                        .setAutoCancel(true)
                        .build()
                    notificationManager.notify(101, successNotification)

                    finalResult = Result.success()
                } else {
                    // A retry reruns doWork from the start; the stored row spares it the upload.
                    finalResult = Result.retry() // Push failed, retry later
                }
            } else {
                showFailureNotification(notificationManager, channelId, fileName, appLanguage)
                finalResult = Result.failure()
            }
        } catch (e: CancellationException) {
            // A stopped worker runs again later: no failure notice, and its cached file is kept.
            finalResult = Result.retry()
            // Rethrowing lets the cancellation propagate to WorkManager, so the retry value
            // matters only to the finally block, which then keeps the file.
            throw e
        } catch (e: Exception) {
            // Any other error is final, so the file is deleted and a fresh run with the same path
            // would stop at the existence check.
            Log.e(TAG, "Error uploading file inside Worker", e)
            showFailureNotification(notificationManager, channelId, fileName, appLanguage)
            finalResult = Result.failure()
        } finally {
            // Keep the cached file only when a retry is scheduled
            if (finalResult != Result.retry() && file.exists()) {
                file.delete()
            }
        }
        return finalResult
    }

    /**
     * Posts under the same id 101 so it replaces the progress notice. The null-URL branch and the
     * general catch call it, but the cancellation path does not.
     */
    private fun showFailureNotification(
        notificationManager: NotificationManager,
        channelId: String,
        fileName: String,
        appLanguage: String
    ) {
        val failureTitle = if (appLanguage == "FA") "خطا در بارگذاری" else "Upload Failed"
        val failureText = if (appLanguage == "FA") {
            "بارگذاری فایل $fileName با خطا مواجه شد."
        } else {
            "Could not upload $fileName."
        }

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle(failureTitle)
            .setContentText(failureText)
            .setSmallIcon(R.drawable.ic_notification_shutter)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(101, notification)
    }
}
