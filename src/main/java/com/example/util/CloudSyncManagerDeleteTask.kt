/*
 * Deletes one tasks row, matched on its trimmed, encoded id.
 */
package com.example.util

internal suspend fun CloudSyncManager.deleteTask(syncCode: String, taskId: String) {
    if (syncCode.isBlank() || taskId.isBlank()) return
    val encodedId = encodeUrl(taskId.trim())
    val url = "$SUPABASE_URL/tasks?id=eq.$encodedId"
    // The empty handler ignores the response, so callers get no outcome.
    executeRequestWithAuthRetry(url, "DELETE") { }
}
