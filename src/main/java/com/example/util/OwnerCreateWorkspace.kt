/*
 * Calls the owner_create_workspace RPC with a normalized code, email and role, and maps the JSON
 * reply or any failure into an OwnerWorkspaceResult whose reason tells callers why it did not
 * succeed.
 */
package com.example.util

import android.util.Log

suspend fun CloudSyncManager.ownerCreateWorkspace(workspaceCode: String, email: String, role: String): CloudSyncManager.OwnerWorkspaceResult {
    if (!isSupabaseConfigured()) return CloudSyncManager.OwnerWorkspaceResult(false, "not_configured")

    val rpcUrl = "$BASE_STORAGE_URL/rest/v1/rpc/owner_create_workspace"
    // Trimmed and lowercased, so " Team-A " becomes "team-a" before escaping.
    val normalizedCode = workspaceCode.trim().lowercase()
    val safeRole = escapeJson(Roles.normalize(role))
    val body = """{"p_workspace_code": "${escapeJson(normalizedCode)}", "p_email": "${escapeJson(email.trim().lowercase())}", "p_role": "$safeRole"}"""

    return try {
        val responseString = executeRequestWithAuthRetry(rpcUrl, method = "POST", jsonBody = body) { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
        // A non-2xx status yields a null body here, so both HTTP errors and empty replies report
        // network_error.
        if (responseString.isNullOrBlank()) return CloudSyncManager.OwnerWorkspaceResult(false, "network_error")
        val json = org.json.JSONObject(responseString)
        // Missing keys fall back to ok=false and empty strings rather than throwing.
        CloudSyncManager.OwnerWorkspaceResult(
            ok = json.optBoolean("ok", false),
            reason = json.optString("reason", ""),
            workspaceCode = json.optString("workspace_code", ""),
            email = json.optString("email", ""),
            role = json.optString("role", "")
        )
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "ownerCreateWorkspace failed", e)
        CloudSyncManager.OwnerWorkspaceResult(false, "network_error")
    }
}
