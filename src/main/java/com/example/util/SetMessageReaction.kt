package com.example.util

/**
 * Persists an emoji reaction to Cloud.
 *
 * POSTs one row into `message_reactions`.
 *
 * @return `true` if the cloud request succeeded, `false` otherwise or when
 *         the message id, user email or emoji is blank.
 */
suspend fun setMessageReaction(
    messageId: String,
    userEmail: String,
    emoji: String,
    messageSource: String,
    workspaceCode: String
): Boolean {
    // A blank message id, email or emoji returns false without a network call. A blank
    // messageSource or workspaceCode is still sent.
    if (messageId.isBlank() || userEmail.isBlank() || emoji.isBlank()) return false

    val url = "${CloudSyncManager.SUPABASE_URL}/message_reactions"
    // created_at is epoch milliseconds and is written unquoted, so it is sent as a JSON number.
    val json = """
            {
                "message_id": "${CloudSyncManager.escapeJson(messageId)}",
                "message_source": "${CloudSyncManager.escapeJson(messageSource)}",
                "user_email": "${CloudSyncManager.escapeJson(userEmail)}",
                "emoji": "${CloudSyncManager.escapeJson(emoji)}",
                "workspace_code": "${CloudSyncManager.escapeJson(workspaceCode)}",
                "created_at": ${System.currentTimeMillis()}
            }
        """.trimIndent()
    // A null result from the retry helper also counts as failure.
    return CloudSyncManager.executeRequestWithAuthRetry(url, "POST", json) { response ->
        response.isSuccessful
    } ?: false
}
