/*
 * Sets a user's role, passed through Roles.normalize, by PATCHing the users row that matches the
 * trimmed, lowercased email.
 */
package com.example.util

internal suspend fun updateUserRole(email: String, newRole: String): Boolean {
    if (email.isBlank()) return false
    val encodedEmail = CloudSyncManager.encodeUrl(email.trim().lowercase())
    val url = "${CloudSyncManager.SUPABASE_URL}/users?email=eq.$encodedEmail"
    val json = """{"role": "${CloudSyncManager.escapeJson(Roles.normalize(newRole))}"}"""
    // A null result from the request helper becomes false.
    return CloudSyncManager.executeRequestWithAuthRetry(url, "PATCH", json) { it.isSuccessful } ?: false
}
