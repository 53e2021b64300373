/*
 * Turns one JSON object plus a separately supplied group id into a ChatGroupEntity and passes it
 * to an optional suspending callback. With no callback, fetch returns without reading anything;
 * with one, a null group id throws.
 */
package com.example.util

import com.example.data.local.ChatGroupEntity
import org.json.JSONObject

class GroupFetcher(
    private val onGroupFetched: (suspend (ChatGroupEntity) -> Unit)?,
    private val groupId: String?,
    private val obj: JSONObject
) {
    
    suspend fun fetch() {
        onGroupFetched?.let { callback ->
            val id = groupId!!
            // Spellings are tried lazily in order, so {"groupName":"Ops"} gives "Ops". An empty
            // value also falls through to the next spelling, and if none is set the name is empty.
            val name = obj.optString("groupname")
                .ifEmpty { obj.optString("groupName") }
                .ifEmpty { obj.optString("group_name", "") }
                
            val creatorEmail = obj.optString("creatoremail")
                .ifEmpty { obj.optString("creatorEmail") }
                .ifEmpty { obj.optString("creator_email", "") }
                
            val createdAt = obj.optLong("createdat", System.currentTimeMillis())
            
            val entity = ChatGroupEntity(
                groupId = id,
                groupName = name,
                creatorEmail = creatorEmail,
                createdAt = createdAt
            )
            callback(entity)
        }
    }
}
