/*
 * Posts a client comment on a media item through an RPC and reports whether the backend accepted
 * it or rate-limited it. Missing configuration, blank input, an error status or any exception all
 * return ok = false.
 */
package com.example.util

import android.util.Log
import org.json.JSONObject

suspend fun CloudSyncManager.clientAddMediaComment(clientCode: String, mediaId: String, text: String): CloudSyncManager.ClientActionResult {
    if (!isSupabaseConfigured()) return CloudSyncManager.ClientActionResult(ok = false)
    if (clientCode.isBlank() || mediaId.isBlank() || text.isBlank()) return CloudSyncManager.ClientActionResult(ok = false)
    val url = "$BASE_STORAGE_URL/rest/v1/rpc/add_client_media_comment"
    val json = """{"p_client_code": "${escapeJson(clientCode.trim())}", "p_media_id": "${escapeJson(mediaId)}", "p_text": "${escapeJson(text)}"}"""
    return try {
        // Calls the HTTP client directly rather than executeRequestWithAuthRetry. The use block
        // closes the response, and the return inside it exits the whole function.
        client.newCall(buildRequest(url, "POST", json, false).build()).execute().use { response ->
            if (!response.isSuccessful) return CloudSyncManager.ClientActionResult(ok = false)
            val obj = JSONObject(response.body?.string() ?: "{}")
            CloudSyncManager.ClientActionResult(
                ok = obj.optBoolean("ok", false),
                rateLimited = obj.optBoolean("rate_limited", false)
            )
        }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "clientAddMediaComment failed", e)
        CloudSyncManager.ClientActionResult(ok = false)
    }
}
