/*
 * Asks the backend RPC to claim membership in a workspace by code and turns its JSON reply into a
 * WorkspaceClaimResult. Unconfigured, unsuccessful, empty or unparsable replies all yield a denied
 * GUEST result instead of throwing.
 */
package com.example.util

import android.util.Log
import org.json.JSONObject

suspend fun CloudSyncManager.claimWorkspaceMembership(workspaceCode: String): CloudSyncManager.WorkspaceClaimResult {
    if (!isSupabaseConfigured()) {
        return CloudSyncManager.WorkspaceClaimResult(
            allowed = false,
            role = "GUEST",
            reason = "not_configured"
        )
    }

    val url = "$BASE_STORAGE_URL/rest/v1/rpc/claim_workspace_membership"
    val json = """{"p_workspace_code": "${escapeJson(workspaceCode)}"}"""

    return try {
        // Error statuses map to null and successful replies to their body text, so both an error
        // status and an empty body end in the blank check below.
        val raw = executeRequestWithAuthRetry(url, "POST", json) { response ->
            if (response.isSuccessful) {
                response.body?.string().orEmpty()
            } else {
                null
            }
        }
        if (raw.isNullOrBlank()) {
            return CloudSyncManager.WorkspaceClaimResult(
                allowed = false,
                role = "GUEST",
                reason = "network_error"
            )
        }
        val obj = JSONObject(raw)
        // A missing role defaults to TEAM before normalizing.
        CloudSyncManager.WorkspaceClaimResult(
            allowed = obj.optBoolean("allowed", false),
            role = Roles.normalize(obj.optString("role", "TEAM")),
            reason = obj.optString("reason", "")
        )
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "claimWorkspaceMembership failed", e)
        CloudSyncManager.WorkspaceClaimResult(
            allowed = false,
            role = "GUEST",
            reason = "network_error"
        )
    }
}
