/*
 * Creates the caller's workspace through an RPC and maps the JSON reply to a CreateWorkspaceResult
 * of ok, reason and trial.
 */
package com.example.util

import android.util.Log
import org.json.JSONObject

suspend fun CloudSyncManager.createMyWorkspace(code: String, displayName: String, avatarId: String): CloudSyncManager.CreateWorkspaceResult {
    if (!isSupabaseConfigured()) {
        return CloudSyncManager.CreateWorkspaceResult(false, "not_configured", false)
    }
    val url = "$BASE_STORAGE_URL/rest/v1/rpc/create_my_workspace"
    val json = JSONObject().apply {
        // The code is normalized before sending, so " MyTeam " becomes "myteam".
        put("p_code", code.trim().lowercase())
        put("p_display_name", displayName.trim())
        put("p_avatar", avatarId)
    }.toString()
    // Only parsing sits in the try below, so an exception thrown by this request call reaches the
    // caller. An error status is logged with its body and becomes null.
    val raw = executeRequestWithAuthRetry(url, "POST", json) { response ->
        if (response.isSuccessful) response.body?.string() else {
            Log.e("CloudSyncManager", "createMyWorkspace failed: ${response.code} ${response.body?.string()}")
            null
        }
    }
    if (raw == null) return CloudSyncManager.CreateWorkspaceResult(false, "network_error", false)
    return try {
        val o = JSONObject(raw)
        CloudSyncManager.CreateWorkspaceResult(
            ok = o.optBoolean("ok", false),
            reason = o.optString("reason", ""),
            trial = o.optBoolean("trial", false)
        )
    } catch (_: Exception) {
        CloudSyncManager.CreateWorkspaceResult(false, "network_error", false)
    }
}
