/*
 * Fetches all rows from the list_all_workspaces RPC and maps each JSON object to a WorkspaceRow.
 * It returns an empty list when the backend is unconfigured or the response is unsuccessful.
 */
package com.example.util

import org.json.JSONArray

suspend fun listAllWorkspaces(): List<CloudSyncManager.WorkspaceRow> {
    if (!CloudSyncManager.isSupabaseConfigured()) return emptyList()
    
    val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/rpc/list_all_workspaces"
    val body = "{}"
    
    return CloudSyncManager.executeRequestWithAuthRetry(url, "POST", body) { response ->
        if (response.isSuccessful) {
            // A response with no body is read as an empty array, which gives an empty list.
            val respString = response.body?.string() ?: "[]"
            val rows = JSONArray(respString)
            val out = mutableListOf<CloudSyncManager.WorkspaceRow>()
            for (i in 0 until rows.length()) {
                // A field missing from a row falls back to an empty code or a count of zero.
                val obj = rows.getJSONObject(i)
                out.add(
                    CloudSyncManager.WorkspaceRow(
                        obj.optString("workspace_code", ""),
                        obj.optInt("members", 0),
                        obj.optInt("invites", 0)
                    )
                )
            }
            out.toList()
        } else {
            null
        }
    } ?: emptyList()
}
