/*
 * Builds a reaction entity from a JSON object and hands it to a suspending callback on a new IO
 * coroutine, so the caller returns without waiting for the callback.
 */
package com.example.util

import com.example.data.local.MessageReactionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

fun emitFetchedReaction(
    obj: JSONObject,
    mId: String,
    uEmail: String,
    em: String,
    onReactionFetched: suspend (MessageReactionEntity) -> Unit
) {
    // A fresh scope is made per call and not kept, so nothing here can cancel the launched work.
    CoroutineScope(Dispatchers.IO).launch {
        // Snake_case keys are read before camelCase ones; an empty id gets a random UUID and a
        // missing created_at uses the current time.
        onReactionFetched(
            MessageReactionEntity(
                id = obj.optString("id").ifEmpty { UUID.randomUUID().toString() },
                messageId = mId,
                messageSource = obj.optString("message_source", obj.optString("messageSource", "chat")),
                userEmail = uEmail,
                emoji = em,
                workspaceCode = obj.optString("workspace_code", obj.optString("workspaceCode", "")),
                createdAt = obj.optLong("created_at", System.currentTimeMillis())
            )
        )
    }
}
