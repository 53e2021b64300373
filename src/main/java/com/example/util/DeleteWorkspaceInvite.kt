/*
 * Deletes the invite row matching a workspace code and email through the shared authenticated
 * request helper, returning true only when the response status is successful.
 */
package com.example.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CloudSyncManager.deleteWorkspaceInvite(workspaceCode: String, email: String): Boolean = withContext(Dispatchers.IO) {
    // Blank input returns false without any network call.
    if (workspaceCode.isBlank() || email.isBlank()) return@withContext false
    val encodedCode = CloudSyncManager.encodeUrl(workspaceCode.trim().lowercase())
    val encodedEmail = CloudSyncManager.encodeUrl(email.trim().lowercase())
    val url = "${CloudSyncManager.SUPABASE_URL}/workspace_invites?workspace_code=eq.$encodedCode&email=eq.$encodedEmail"
    executeRequestWithAuthRetry(url, "DELETE") { response ->
        response.isSuccessful
    } ?: false
}
