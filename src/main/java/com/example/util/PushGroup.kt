/*
 * Extends CloudSyncManager to create a chat group row and then its membership rows in two POSTs,
 * sending the second only when the first succeeds.
 */
package com.example.util

import com.example.data.local.ChatGroupEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push a full chat group spec (creator + membership allowlist) to Supabase.
 */
suspend fun CloudSyncManager.pushGroup(group: ChatGroupEntity, allowedEmails: List<String>): Boolean {
    val urlGroup = "$SUPABASE_URL/chat_groups"
    val jsonGroup = """
            {
                "groupid": "${escapeJson(group.groupId)}",
                "groupname": "${escapeJson(group.groupName)}",
                "creatoremail": "${escapeJson(group.creatorEmail)}",
                "createdat": ${group.createdAt}
            }
        """.trimIndent()
    
    // A null result from the retrying request counts as a failure, just like a refused response.
    val success = executeRequestWithAuthRetry(urlGroup, "POST", jsonGroup) { it.isSuccessful } ?: false
    
    if (success) {
        val urlMembers = "$SUPABASE_URL/group_members"
        val membersArray = JSONArray()
        // With an empty allowedEmails list, the body sent is the empty array [].
        allowedEmails.forEach { email ->
            val memberObj = JSONObject()
            memberObj.put("groupid", group.groupId)
            memberObj.put("useremail", email)
            // Each member gets its own clock read, so join times in one batch can differ by a few
            // milliseconds.
            memberObj.put("joinedat", System.currentTimeMillis())
            // Roles come from an exact string match: the email equal to creatorEmail becomes
            // ADMIN, and if the creator is absent from allowedEmails, no ADMIN row is sent.
            memberObj.put("role", if (email == group.creatorEmail) "ADMIN" else "MEMBER")
            membersArray.put(memberObj)
        }
        
        val jsonMembers = membersArray.toString()
        // A refused membership push fails the whole push, since the group has no members without it.
        return executeRequestWithAuthRetry(urlMembers, "POST", jsonMembers) { it.isSuccessful } ?: false
    }
    // Reached only when the group POST failed, so this always returns false.
    return success
}
