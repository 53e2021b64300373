package com.example.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Asks the check_workspace_name RPC whether a workspace name is still available.
// Any failure is reported as unavailable with reason "network_error".
suspend fun CloudSyncManager.checkWorkspaceName(code: String): CloudSyncManager.WorkspaceNameCheck = withContext(Dispatchers.IO) {
    // Missing configuration is reported the same way as a network failure.
    if (!isSupabaseConfigured()) return@withContext CloudSyncManager.WorkspaceNameCheck(false, "network_error")
    val url = "${BASE_STORAGE_URL}/rest/v1/rpc/check_workspace_name"
    // Send the param in the POST body, not the query string.
    val body = JSONObject().put("p_code", code.trim().lowercase()).toString()

    // A non-2xx response yields null, which maps to "network_error" below.
    val raw = executeRequestWithAuthRetry(url, "POST", body, false) { response ->
        if (response.isSuccessful) {
            response.body?.string()
        } else {
            null
        }
    }
    try {
        if (raw == null) {
            CloudSyncManager.WorkspaceNameCheck(false, "network_error")
        } else {
            val parsed = JSONObject(raw)
            // A missing "available" counts as unavailable. A missing or JSON-null "reason" gives a
            // null reason, not the string "null".
            CloudSyncManager.WorkspaceNameCheck(
                parsed.optBoolean("available", false),
                if (parsed.isNull("reason")) null else parsed.optString("reason")
            )
        }
    } catch (e: Exception) {
        // Malformed JSON ends here rather than throwing.
        CloudSyncManager.WorkspaceNameCheck(false, "network_error")
    }
}
