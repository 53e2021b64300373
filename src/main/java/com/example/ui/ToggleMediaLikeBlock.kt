package com.example.ui

import com.example.data.local.MediaEntity
import com.example.util.CloudSyncManager
import com.example.util.pushMedia

/**
 * Toggle user email in the comma-separated likes of the current media record.
 * Optimistically updates local DB and then syncs to cloud.
 */
suspend fun MainViewModel.toggleMediaLikeBlock(currentUserEmail: String, media: MediaEntity) {
    // Commas are stripped because likes are stored comma-joined; an email with a comma would split
    // into two entries.
    val trimmedEmail = currentUserEmail.replace(",", "").trim()
    if (trimmedEmail.isEmpty()) {
        return
    }
    // Blank pieces are dropped so an empty likes string gives an empty list, not one empty entry.
    val existingLikes = media.likes.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    if (existingLikes.contains(trimmedEmail)) {
        existingLikes.remove(trimmedEmail)
    } else {
        existingLikes.add(trimmedEmail)
    }
    val updatedLikes = existingLikes.joinToString(",")
    val updatedMedia = media.copy(likes = updatedLikes)

    // Insert to local for immediate user reaction
    repository.insertMedia(updatedMedia)

    // Push to the cloud with retries
    val pushSuccess = pushWithRetry {
        CloudSyncManager.pushMedia(media.workspaceSyncCode, updatedMedia)
    }
    // The local row keeps the toggled likes even when the push fails; only a toast reports it.
    if (!pushSuccess) {
        showSyncErrorToast()
    }
}
