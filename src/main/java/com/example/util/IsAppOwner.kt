package com.example.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * True when the is_app_owner RPC answers "true"; false when Supabase isn't
 * configured or the call fails.
 */
suspend fun CloudSyncManager.isAppOwner(): Boolean = withContext(Dispatchers.IO) {
    if (!isSupabaseConfigured()) return@withContext false
    val url = "${BASE_STORAGE_URL}/rest/v1/rpc/is_app_owner"
    try {
        val raw = executeRequestWithAuthRetry(url, "POST", "{}") { response ->
            if (response.isSuccessful) response.body?.string()?.trim() else null
        }
        // A null result from a failed request compares false. The body is trimmed, so "true\n" and
        // "TRUE" both count as owner.
        raw.equals("true", ignoreCase = true)
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "isAppOwner failed", e)
        false
    }
}
