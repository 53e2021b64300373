/*
 * Turns one JSON object into a chat message entity and passes it to the caller's suspend callback.
 */
package com.example.util

import com.example.data.local.ChatMessageEntity
import org.json.JSONObject

suspend fun fetchChatStep(
    onChatFetched: suspend (ChatMessageEntity) -> Unit,
    obj: JSONObject
) {
    // A missing id, sender, receiver, text or timestamp throws before the callback runs. Missing
    // approvals and disapprovals become empty strings.
    onChatFetched(
        ChatMessageEntity(
            id = obj.getString("id"),
            senderEmail = obj.getString("sender_email"),
            receiverEmail = obj.getString("receiver_email"),
            messageText = obj.getString("message_text"),
            timestamp = obj.getLong("timestamp"),
            approvals = obj.optString("approvals", ""),
            disapprovals = obj.optString("disapprovals", "")
        )
    )
}
