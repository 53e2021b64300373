/*
 * Calls the owner_emails RPC and returns the lowercased set of its non-blank emails, or an empty
 * set when storage isn't configured or the call fails.
 */
package com.example.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun CloudSyncManager.fetchOwnerEmails(): Set<String> = withContext(Dispatchers.IO) {
    if (!CloudSyncManager.isSupabaseConfigured()) return@withContext emptySet()
    val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/rpc/owner_emails"
    executeRequestWithAuthRetry(url, "POST", "{}") { response ->
        if (!response.isSuccessful) return@executeRequestWithAuthRetry null
        val body = response.body?.string() ?: "[]"
        val arr = JSONArray(body)
        buildSet {
            for (i in 0 until arr.length()) {
                // Entries that aren't objects or lack an email read as empty and are skipped, and
                // duplicates collapse in the set.
                val email = arr.optJSONObject(i)?.optString("email", "") ?: ""
                if (email.isNotBlank()) add(email.lowercase())
            }
        }
    } ?: emptySet()
}
