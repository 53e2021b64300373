/*
 * Builds a reaction entity for a given message, user and emoji from a JSON object. It hands the
 * entity to an optional callback.
 */
package com.example.util

import com.example.data.local.MessageReactionEntity
import org.json.JSONObject
import java.util.UUID

suspend fun fetchReactionStep(
    onReactionFetched: (suspend (MessageReactionEntity) -> Unit)?,
    obj: JSONObject,
    messageId: String,
    userEmail: String,
    emoji: String,
    syncCode: String
) {
    // Without a callback, nothing is built.
    if (onReactionFetched == null) return
    // A missing or empty id gets a random UUID, so the same row gets a new key on each fetch.
    val id = obj.optString("id").ifEmpty { UUID.randomUUID().toString() }
    onReactionFetched(
        MessageReactionEntity(
            id = id,
            messageId = messageId,
            messageSource = obj.optString("message_source",
                obj.optString("messageSource", "chat")),
            userEmail = userEmail,
            emoji = emoji,
            workspaceCode = obj.optString("workspace_code",
                obj.optString("workspaceCode", syncCode)),
            createdAt = obj.optLong("created_at", System.currentTimeMillis())
        )
    )
}
