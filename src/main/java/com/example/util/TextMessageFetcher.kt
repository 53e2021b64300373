/*
 * Maps a JSON chat message, together with a caller-supplied message id and sender email, to a
 * TextMessageEntity and delivers it to an optional suspending callback. With no callback nothing
 * is parsed; with one, a null id or sender throws.
 */
package com.example.util

import com.example.data.local.TextMessageEntity
import org.json.JSONObject

class TextMessageFetcher(
    private val onTextMessageFetched: (suspend (TextMessageEntity) -> Unit)?,
    private val messageId: String?,
    private val senderEmail: String?,
    private val obj: JSONObject
) {
    
    suspend fun fetch() {
        onTextMessageFetched?.let { callback ->
            val id = messageId!!
            val sender = senderEmail!!
            // Each chain tries lowercase, camelCase and snake_case keys lazily, and takeIf turns
            // an all-empty result into null. For example, {"group_id":"g1"} gives "g1", and a
            // payload with none of these keys gives null.
            val groupId = obj.optString("groupid")
                .ifEmpty { obj.optString("groupId") }
                .ifEmpty { obj.optString("group_id") }
                .takeIf { it.isNotEmpty() }
                
            val receiverEmail = obj.optString("receiveremail")
                .ifEmpty { obj.optString("receiverEmail") }
                .ifEmpty { obj.optString("receiver_email") }
                .takeIf { it.isNotEmpty() }
                
            // There is no takeIf here, so a missing message text stays an empty string rather than
            // becoming null.
            val messageText = obj.optString("messagetext")
                .ifEmpty { obj.optString("messageText") }
                .ifEmpty { obj.optString("message_text") }
                
            val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
            
            // Only the lowercase isread key is read; if it is absent, the message is stored as
            // unread.
            val isRead = obj.optBoolean("isread", false)
            
            // The reply fields check just two spellings and become null when both are empty.
            val replyToSender = obj.optString("replytosender")
                .ifEmpty { obj.optString("replyToSender") }
                .takeIf { it.isNotEmpty() }
                
            val replyToText = obj.optString("replytotext")
                .ifEmpty { obj.optString("replyToText") }
                .takeIf { it.isNotEmpty() }
                
            val entity = TextMessageEntity(
                messageId = id,
                senderEmail = sender,
                groupId = groupId,
                receiverEmail = receiverEmail,
                messageText = messageText,
                timestamp = timestamp,
                isRead = isRead,
                replyToSender = replyToSender,
                replyToText = replyToText
            )
            callback(entity)
        }
    }
}
