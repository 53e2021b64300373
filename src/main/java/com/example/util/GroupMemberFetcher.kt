/*
 * Builds a GroupMemberEntity from a group id and user email supplied by the caller plus a join
 * time and role read from JSON, then delivers it to an optional suspending callback; a null
 * callback skips all work.
 */
package com.example.util

import com.example.data.local.GroupMemberEntity
import org.json.JSONObject

class GroupMemberFetcher(
    private val onMemberFetched: (suspend (GroupMemberEntity) -> Unit)?,
    private val groupId: String?,
    private val userEmail: String?,
    private val obj: JSONObject
) {
    
    suspend fun fetch() {
        onMemberFetched?.let { callback ->
            val memberGroupId = groupId!!
            val memberEmail = userEmail!!
            val joinedAt = obj.optLong("joinedat", System.currentTimeMillis())
            // The "TEAM" default for a missing role key still passes through Roles.normalize
            // before it is stored.
            val role = Roles.normalize(obj.optString("role", "TEAM"))
            
            val entity = GroupMemberEntity(
                groupId = memberGroupId,
                userEmail = memberEmail,
                joinedAt = joinedAt,
                role = role
            )
            callback(entity)
        }
    }
}
