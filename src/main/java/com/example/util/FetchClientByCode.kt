/*
 * Looks up a client by code and maps the first matching row to a ClientEntity, giving null when
 * the code is blank, the request fails or no row matches.
 */
package com.example.util

import com.example.data.local.ClientEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun CloudSyncManager.fetchClientByCode(clientCode: String): ClientEntity? = withContext(Dispatchers.IO) {
    if (clientCode.isBlank()) return@withContext null
    // The code is trimmed but not lowercased, unlike the invite delete.
    val encodedCode = CloudSyncManager.encodeUrl(clientCode.trim())
    val url = "${CloudSyncManager.SUPABASE_URL}/clients?client_code=eq.$encodedCode"
    executeRequestWithAuthRetry(url, "GET") { response ->
        if (response.isSuccessful) {
            val body = response.body?.string() ?: "[]"
            val array = JSONArray(body)
            if (array.length() > 0) {
                val obj = array.getJSONObject(0)
                // A missing client_code, client_name or workspace_code makes getString throw,
                // which the helper catches and turns into null; is_blocked defaults to false.
                ClientEntity(
                    clientCode = obj.getString("client_code"),
                    clientName = obj.getString("client_name"),
                    workspaceSyncCode = obj.getString("workspace_code"),
                    isBlocked = obj.optBoolean("is_blocked", false)
                )
            } else {
                null
            }
        } else {
            null
        }
    }
}
