/*
 * Appends a cleaned comment to a media item, saves it locally, then pushes the updated item to
 * cloud sync with retries.
 */
package com.example.ui

import com.example.data.local.MediaEntity
import com.example.util.CloudSyncManager
import com.example.util.pushMedia

suspend fun MainViewModel.addMediaComment(user: String, comment: String, media: MediaEntity) {
    // Pipes and newlines become spaces so the name cannot break the "name|text" entry format.
    val safeUser = user.replace("|", " ").replace("\n", " ").trim()
    val safeComment = comment.replace("|", " ").replace("\n", " ").trim()
    if (safeComment.isEmpty()) return
    // Comments are stored as "name|text" entries separated by "|||"
    val nextEntry = "$safeUser|$safeComment"
    val updatedMedia = media.copy(
        comments = if (media.comments.isBlank()) nextEntry else media.comments + "|||" + nextEntry
    )
    repository.insertMedia(updatedMedia)
    val success = pushWithRetry {
        CloudSyncManager.pushMedia(media.workspaceSyncCode, updatedMedia)
    }
    // The local save is not undone when the push fails; the user only sees a sync error toast.
    if (!success) {
        showSyncErrorToast()
    }
}
