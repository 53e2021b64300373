/*
 * Builds a PollEntity from a caller-supplied poll id and creator email plus JSON fields, tags it
 * with a workspace code, and hands it to an optional suspending callback. Without a callback
 * nothing is read; with one, a null id or email throws.
 */
package com.example.util

import com.example.data.local.PollEntity
import org.json.JSONObject

class PollFetcher(
    private val onPollFetched: (suspend (PollEntity) -> Unit)?,
    private val pollId: String?,
    private val creatorEmail: String?,
    private val obj: JSONObject,
    private val syncCode: String
) {
    
    suspend fun fetch() {
        onPollFetched?.let { callback ->
            val id = pollId!!
            val creator = creatorEmail!!
            val topic = obj.optString("topic")
            val approvals = obj.optString("approvals", "")
            val disapprovals = obj.optString("disapprovals", "")
            val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
            
            // Prefer the payload's workspace code, falling back to syncCode
            val workspaceCode = obj.optString("workspace_code", obj.optString("workspaceCode", syncCode))
            
            val entity = PollEntity(
                pollId = id,
                creatorEmail = creator,
                topic = topic,
                approvals = approvals,
                disapprovals = disapprovals,
                timestamp = timestamp,
                workspaceSyncCode = workspaceCode
            )
            callback(entity)
        }
    }
}
