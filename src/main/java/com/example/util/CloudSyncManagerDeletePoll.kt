/*
 * Deletes the polls rows whose poll_id matches, through the auth-retrying request.
 */
package com.example.util

internal suspend fun CloudSyncManager.deletePoll(pollId: String) {
    // Unset Supabase settings or a blank id skip the call.
    if (SUPABASE_URL.isBlank() || SUPABASE_KEY.isBlank() || pollId.isBlank()) return
    val encodedId = encodeUrl(pollId.trim())
    val url = "$SUPABASE_URL/polls?poll_id=eq.$encodedId"
    
    executeRequestWithAuthRetry(url, "DELETE") { }
}
