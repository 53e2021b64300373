/*
 * Asks a server RPC whether an email may join a workspace code and returns a plain Boolean; a
 * missing config, blank input, error status or exception all yield false.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the can_join_workspace RPC whether the email may join the workspace.
// The RPC answers with a plain JSON boolean.
internal suspend fun CloudSyncManager.canJoinWorkspace(email: String, workspaceCode: String): Boolean {
    if (!isSupabaseConfigured()) return false
    val normalizedEmail = email.trim().lowercase()
    val normalizedCode = workspaceCode.trim().lowercase()
    if (normalizedEmail.isEmpty() || normalizedCode.isEmpty()) return false

    val url = "$BASE_STORAGE_URL/rest/v1/rpc/can_join_workspace"
    val payload = "{\"p_email\": \"${escapeJson(normalizedEmail)}\", \"p_workspace_code\": \"${escapeJson(normalizedCode)}\"}"

    return withContext(Dispatchers.IO) {
        try {
            val request = buildRequest(url, "POST", payload, false).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val bodyStr = response.body?.string()?.trim()
                // Only a body equal to true after trimming, in any letter case, counts; false,
                // null or a JSON object all give false.
                bodyStr != null && bodyStr.equals("true", ignoreCase = true)
            }
        } catch (e: Exception) {
            Log.e("CloudSyncManager", "canJoinWorkspace failed", e)
            false
        }
    }
}
