/*
 * Deletes the invite row that matches a workspace code and email. It returns false when Supabase
 * is not configured or the request fails.
 */
package com.example.util

internal suspend fun CloudSyncManager.revokeWorkspaceInviteRequest(workspaceCode: String, email: String): Boolean {
        if (!CloudSyncManager.isSupabaseConfigured()) return false
        val safeEmail = email.lowercase()
        val encodedCode = CloudSyncManager.encodeUrl(workspaceCode.lowercase())
        val encodedEmail = CloudSyncManager.encodeUrl(safeEmail)
        val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/workspace_invites?workspace_code=eq.$encodedCode&email=eq.$encodedEmail"
        return executeRequestWithAuthRetry(url, method = "DELETE", block = { it.isSuccessful }) ?: false
    }
