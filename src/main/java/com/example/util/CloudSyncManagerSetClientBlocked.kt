/*
 * Sets or clears a client's blocked flag through the set_client_blocked RPC. It returns true only
 * when the server's JSON has ok set to true.
 */
package com.example.util

import org.json.JSONObject

internal suspend fun CloudSyncManager.setClientBlockedRequest(clientCode: String, blocked: Boolean): Boolean {
        if (!CloudSyncManager.isSupabaseConfigured()) return false
        val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/rpc/set_client_blocked"
        // The Boolean is inserted unquoted, so it becomes a JSON literal such as "p_blocked":
        // true.
        val json = "{\"p_client_code\": \"${CloudSyncManager.escapeJson(clientCode)}\", \"p_blocked\": $blocked}"
        return try {
            val responseStr = executeRequestWithAuthRetry(url, method = "POST", jsonBody = json, block = { if (it.isSuccessful) it.body?.string() ?: "" else null })
            // A failed request, an empty body or unparseable JSON all produce false.
            if (responseStr.isNullOrBlank()) false
            else JSONObject(responseStr).optBoolean("ok", false)
        } catch (e: Exception) {
            android.util.Log.e("CloudSyncManager", "setClientBlocked failed", e)
            false
        }
    }
