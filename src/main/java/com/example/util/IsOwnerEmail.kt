/*
 * Asks the is_owner_email RPC whether an email belongs to an owner, answering false on missing
 * configuration, blank input, a failed request, an exception, or any reply other than true.
 */
package com.example.util

import android.util.Log

suspend fun isOwnerEmail(email: String): Boolean {
    if (!CloudSyncManager.isSupabaseConfigured() || email.isBlank()) return false

    val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/rpc/is_owner_email"
    val body = """{"p_email": "${email.trim().lowercase().let { CloudSyncManager.escapeJson(it) }}"}"""

    try {
        val result = CloudSyncManager.executeRequestWithAuthRetry(url, "POST", body) { response ->
            if (response.isSuccessful) {
                response.body?.string()?.trim()
            } else {
                null
            }
        }
        
        return result.equals("true", ignoreCase = true)
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "isOwnerEmail failed", e)
        return false
    }
}
