/*
 * Extends CloudSyncManager to send a batch of membership rows for an existing group in one POST,
 * marking the creator's exact email as ADMIN.
 */
package com.example.util

import org.json.JSONArray
import org.json.JSONObject

suspend fun CloudSyncManager.pushGroupMembers(emails: List<String>, groupId: String, creatorEmail: String): Boolean {
    // An empty list sends no request and reports success.
    if (emails.isEmpty()) return true
    val urlMembers = "$SUPABASE_URL/group_members"
    val membersArray = JSONArray()
    emails.forEach { email ->
        val memberObj = JSONObject()
        memberObj.put("groupid", groupId)
        memberObj.put("useremail", email)
        memberObj.put("joinedat", System.currentTimeMillis())
        memberObj.put("role", if (email == creatorEmail) "ADMIN" else "MEMBER")
        membersArray.put(memberObj)
    }

    val bodyMembers = membersArray.toString()
    return executeRequestWithAuthRetry(urlMembers, "POST", bodyMembers) { it.isSuccessful } ?: false
}
