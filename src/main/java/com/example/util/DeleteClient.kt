package com.example.util

/**
 * Hard-deletes a single client row server-side.
 *
 * No-op when the client code or sync code is blank.
 */
internal suspend fun CloudSyncManager.deleteClient(syncCode: String, clientCode: String) {
    if (syncCode.isBlank() || clientCode.isBlank()) return
    // The code is trimmed and URL-encoded so spaces or '&' stay inside the eq filter value.
    val encodedClient = encodeUrl(clientCode.trim())
    val url = "$SUPABASE_URL/clients?client_code=eq.$encodedClient"
    // No result or error is returned to the caller.
    executeRequestWithAuthRetry(url, "DELETE") { }
}
