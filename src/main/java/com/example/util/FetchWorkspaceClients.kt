/*
 * Fetches a workspace's clients from the Supabase clients table as ClientEntity objects sorted by
 * name. The code is trimmed, lowercased and URL-encoded into an eq filter, and the GET runs
 * through the auth-retry helper, whose block parses the JSON array; a failed response yields null,
 * which becomes an empty list.
 */
package com.example.util

import com.example.data.local.ClientEntity
import org.json.JSONArray

suspend fun fetchWorkspaceClients(workspaceCode: String): List<ClientEntity> {
    // An unconfigured backend or a blank code returns an empty list without sending a request.
    if (!CloudSyncManager.isSupabaseConfigured() || workspaceCode.isBlank()) return emptyList()

    val trimmed = workspaceCode.trim().lowercase()

    val encodedCode = CloudSyncManager.encodeUrl(trimmed)
    val url = "${CloudSyncManager.SUPABASE_URL}/clients?workspace_code=eq.$encodedCode&select=*"

    return CloudSyncManager.executeRequestWithAuthRetry<List<ClientEntity>>(url, method = "GET") { response ->
            if (!response.isSuccessful) return@executeRequestWithAuthRetry null

            val responseBody = response.body?.string() ?: "[]"
            val jsonArray = JSONArray(responseBody)
            val list = mutableListOf<ClientEntity>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    ClientEntity(
                        clientCode = obj.optString("client_code", ""),
                        clientName = obj.optString("client_name", ""),
                        workspaceSyncCode = obj.optString("workspace_code", ""),
                        isBlocked = obj.optBoolean("is_blocked", false)
                    )
                )
            }
            // Case is ignored, so "beta" sorts before "Gamma".
            list.sortedBy { it.clientName.lowercase() }
        } ?: emptyList()
}
