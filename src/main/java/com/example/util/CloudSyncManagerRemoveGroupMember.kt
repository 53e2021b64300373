package com.example.util

import okhttp3.Response

/**
 * Removes a member from a group in the cloud; returns whether the delete succeeded.
 */
suspend fun removeGroupMember(groupId: String, email: String): Boolean {
    // The values are URL-encoded so characters such as '&' or '+' cannot break the eq. filters in
    // the query string.
    val encodedGroupId = java.net.URLEncoder.encode(groupId, "UTF-8")
    val encodedEmail = java.net.URLEncoder.encode(email, "UTF-8")
    val url = "${CloudSyncManager.SUPABASE_URL}/group_members?groupid=eq.$encodedGroupId&useremail=eq.$encodedEmail"
    fun removeMemberResponseOk(response: Response): Boolean = response.isSuccessful
    // A null result counts as a failed delete.
    return CloudSyncManager.executeRequestWithAuthRetry(url, "DELETE") { removeMemberResponseOk(it) } ?: false
}
