/*
 * Deletes one user's reaction on a message through the message_reactions endpoint, filtering on
 * both the message id and the email.
 */
package com.example.util

internal suspend fun CloudSyncManager.removeMessageReactionRequest(messageId: String, userEmail: String): Boolean {
        // Blank input returns false before any request is built, so the DELETE never goes out with
        // an empty filter.
        if (messageId.isBlank() || userEmail.isBlank()) return false
        val url = "${CloudSyncManager.SUPABASE_URL}/message_reactions?message_id=eq.${CloudSyncManager.encodeUrl(messageId)}&user_email=eq.${CloudSyncManager.encodeUrl(userEmail)}"
        return executeRequestWithAuthRetry(url, method = "DELETE", block = { it.isSuccessful }) ?: false
    }
