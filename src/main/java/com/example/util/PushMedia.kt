/*
 * Extends CloudSyncManager to upload one media record, tagged with the workspace sync code, as a
 * single hand-built JSON POST.
 */
package com.example.util

import com.example.data.local.MediaEntity

/**
 * Push a media file record to Supabase media_files table
 */
suspend fun CloudSyncManager.pushMedia(syncCode: String, media: MediaEntity): Boolean {
    // A blank sync code fails before any request is made.
    if (syncCode.isBlank()) return false

    val url = "$SUPABASE_URL/media_files"
    // A linked task ID is folded into the title after a |||TASK_ID: marker, so title Photo with
    // task t1 becomes Photo|||TASK_ID:t1.
    val syncedTitle = if (media.associatedTaskId.isNotBlank()) "${media.title}|||TASK_ID:${media.associatedTaskId}" else media.title
    val json = """
            {
                "id": "${escapeJson(media.id)}",
                "workspace_code": "${escapeJson(syncCode)}",
                "url": "${escapeJson(media.url)}",
                "type": "${escapeJson(media.type)}",
                "title": "${escapeJson(syncedTitle)}",
                "uploader_email": "${escapeJson(media.uploaderEmail)}",
                "timestamp": ${media.timestamp},
                "likes": "${escapeJson(media.likes)}",
                "comments": "${escapeJson(media.comments)}",
                "client_tag": "${escapeJson(media.clientTag)}"
            }
        """.trimIndent()

    return executeRequestWithAuthRetry(url, "POST", json) {
        // The body of a refused response is handed to notePlanRefusal before failure is reported.
        if (!it.isSuccessful) notePlanRefusal(it.body?.string())
        it.isSuccessful
    } ?: false
}
