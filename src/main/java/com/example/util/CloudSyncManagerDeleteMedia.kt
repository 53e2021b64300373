/*
 * Deletes one media_files row, matched on its trimmed, URL-encoded id, through the auth-retrying
 * request.
 */
package com.example.util

internal suspend fun CloudSyncManager.deleteMedia(syncCode: String, mediaId: String) {
    // Blank input sends nothing.
    if (syncCode.isBlank() || mediaId.isBlank()) return
    val encodedId = encodeUrl(mediaId.trim())
    val url = "$SUPABASE_URL/media_files?id=eq.$encodedId"
    executeRequestWithAuthRetry(url, "DELETE") { }
}
