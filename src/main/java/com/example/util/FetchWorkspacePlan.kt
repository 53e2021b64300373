package com.example.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read the workspace plan through the get_workspace_plan RPC, sending an
 * empty body. Returns the raw response body, or null when Supabase isn't
 * configured or the request isn't successful.
 */
suspend fun CloudSyncManager.fetchWorkspacePlan(): String? = withContext(Dispatchers.IO) {
    if (!isSupabaseConfigured()) return@withContext null

    val url = "${BASE_STORAGE_URL}/rest/v1/rpc/get_workspace_plan"
    // A non-success status yields null, never an error payload, so callers cannot take an error
    // body for a plan.
    executeRequestWithAuthRetry(url, "POST", "{}") { response ->
        if (response.isSuccessful) response.body?.string() else null
    }
}
