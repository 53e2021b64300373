/*
 * Toggles the client's like on a media item through an RPC and returns the new liked state and
 * count from the reply. Blank inputs, an error status or an exception give ok = false with default
 * values.
 */
package com.example.util

import android.util.Log
import org.json.JSONObject

suspend fun CloudSyncManager.clientToggleMediaLike(clientCode: String, mediaId: String): CloudSyncManager.ClientActionResult {
    if (!isSupabaseConfigured()) return CloudSyncManager.ClientActionResult(ok = false)
    if (clientCode.isBlank() || mediaId.isBlank()) return CloudSyncManager.ClientActionResult(ok = false)
    val url = "$BASE_STORAGE_URL/rest/v1/rpc/toggle_client_media_like"
    // Only the client code is trimmed; the media id is sent as given.
    val json = """{"p_client_code": "${escapeJson(clientCode.trim())}", "p_media_id": "${escapeJson(mediaId)}"}"""
    return try {
        client.newCall(buildRequest(url, "POST", json, false).build()).execute().use { response ->
            if (!response.isSuccessful) return CloudSyncManager.ClientActionResult(ok = false)
            // A missing body parses as an empty object, so every field takes its default: ok
            // false, not liked, count 0.
            val obj = JSONObject(response.body?.string() ?: "{}")
            CloudSyncManager.ClientActionResult(
                ok = obj.optBoolean("ok", false),
                rateLimited = obj.optBoolean("rate_limited", false),
                likedByMe = obj.optBoolean("liked_by_me", false),
                likeCount = obj.optInt("like_count", 0)
            )
        }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "clientToggleMediaLike failed", e)
        CloudSyncManager.ClientActionResult(ok = false)
    }
}
