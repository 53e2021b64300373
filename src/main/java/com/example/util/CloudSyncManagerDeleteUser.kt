/*
 * Deletes the users rows whose email matches the given address.
 */
package com.example.util

internal suspend fun CloudSyncManager.deleteUser(email: String) {
    if (email.isBlank()) return
    val encodedEmail = encodeUrl(email.trim().lowercase())
    val url = "$SUPABASE_URL/users?email=eq.$encodedEmail"
    executeRequestWithAuthRetry(url, "DELETE") { }
}
