/*
 * Sets a user's workspace code by PATCHing the users row that matches the email, with both values
 * trimmed and lowercased.
 */
package com.example.util

internal suspend fun switchWorkspace(email: String, workspaceCode: String): Boolean {
    if (email.isBlank() || workspaceCode.isBlank()) return false
    val url = "${CloudSyncManager.SUPABASE_URL}/users?email=eq.${CloudSyncManager.encodeUrl(email.trim().lowercase())}"
    val json = """{"workspace_code": "${CloudSyncManager.escapeJson(workspaceCode.trim().lowercase())}"}"""
    // A null result from the request helper counts as failure.
    return CloudSyncManager.executeRequestWithAuthRetry(url, "PATCH", json) { it.isSuccessful } ?: false
}
