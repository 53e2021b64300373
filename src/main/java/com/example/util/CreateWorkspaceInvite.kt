package com.example.util

import android.util.Log
import okhttp3.Response

/**
 * Creates (or overwrites) an invite for an email on a workspace.
 *
 * The request is an upsert keyed on (workspace_code, email) via the
 * `on_conflict` query parameter. The body carries the role given for the invite.
 *
 * Returns true on 2xx, false otherwise.
 */
internal suspend fun CloudSyncManager.createWorkspaceInvite(
    workspaceCode: String,
    email: String,
    role: String
): Boolean {
    if (!isSupabaseConfigured()) return false
    if (workspaceCode.isBlank() || email.isBlank()) return false
    // `on_conflict` names the columns that identify an existing invite.
    val url = "$BASE_STORAGE_URL/rest/v1/workspace_invites?on_conflict=workspace_code,email"
    // Workspace code and email are lowercased so the on_conflict key matches whatever case the
    // caller used; role is sent unchanged.
    val json = """
                {"workspace_code": "${workspaceCode.lowercase().escapeJson()}",
                 "email": "${email.lowercase().escapeJson()}",
                 "role": "${role.escapeJson()}"}
            """.trimIndent()
    // A null result from the request counts as failure.
    return executeRequestWithAuthRetry(url, "POST", json) { response ->
        if (!response.isSuccessful) {
            // The body can be read only once, so it is kept for both the refusal check and the
            // log.
            val errBody = response.body?.string()
            notePlanRefusal(errBody)
            Log.e("CloudSyncManager", "createWorkspaceInvite failed: ${response.code} $errBody")
        }
        response.isSuccessful
    } ?: false
}
