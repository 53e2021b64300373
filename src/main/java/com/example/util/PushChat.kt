/*
 * Posts one chat message as a JSON row to the chats endpoint and reports whether the server
 * accepted it; a blank sync code short-circuits to false without any request.
 */
package com.example.util

import com.example.data.local.ChatMessageEntity

suspend fun CloudSyncManager.pushChat(syncCode: String, chat: ChatMessageEntity): Boolean {
    if (syncCode.isBlank()) return false
    val url = "$SUPABASE_URL/chats"
    val bodyJson = """
            {
                "id": "${escapeJson(chat.id)}",
                "sender_email": "${escapeJson(chat.senderEmail)}",
                "receiver_email": "${escapeJson(chat.receiverEmail)}",
                "message_text": "${escapeJson(chat.messageText)}",
                "timestamp": ${chat.timestamp},
                "approvals": "${escapeJson(chat.approvals)}",
                "disapprovals": "${escapeJson(chat.disapprovals)}"
            }
        """.trimIndent()
    // A null from the retry helper counts as failure.
    return executeRequestWithAuthRetry(url, "POST", bodyJson) { response ->
        response.isSuccessful
    } ?: false
}
