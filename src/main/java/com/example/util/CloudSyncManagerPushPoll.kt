/*
 * Builds a JSON object from a poll entity and POSTs it to the polls endpoint, returning true only
 * when the response is successful. The workspace code comes from the poll itself, with the
 * argument as a fallback. A blank URL, key or code returns false before any request is made.
 */
package com.example.util

import okhttp3.Response
import org.json.JSONObject

/**
 * Syncs a poll to the workspace's Supabase 'polls' table.
 */
suspend fun CloudSyncManager.pushPoll(poll: com.example.data.local.PollEntity, workspaceCode: String): Boolean {
    val effectiveWorkspaceCode = poll.workspaceSyncCode.ifBlank { workspaceCode }
    if (CloudSyncManager.SUPABASE_URL.isBlank() || CloudSyncManager.SUPABASE_KEY.isBlank() || effectiveWorkspaceCode.isBlank()) return false
    val url = "${CloudSyncManager.SUPABASE_URL}/polls"
    val json = JSONObject().apply {
        put("poll_id", poll.pollId)
        put("creator_email", poll.creatorEmail)
        put("topic", poll.topic)
        put("approvals", poll.approvals)
        put("disapprovals", poll.disapprovals)
        put("timestamp", poll.timestamp)
        put("workspace_code", effectiveWorkspaceCode)
    }
    fun pollResponseOk(response: Response): Boolean {
        if (!response.isSuccessful) CloudSyncManager.notePlanRefusal(response.body?.string())
        return response.isSuccessful
    }
    // A null result from the retry helper counts as failure, so the caller always gets a plain
    // Boolean.
    return CloudSyncManager.executeRequestWithAuthRetry(url, "POST", json.toString()) { pollResponseOk(it) } ?: false
}
