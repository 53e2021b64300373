/*
 * Fetches every workspace invite row from Supabase, ordered by workspace code. Each row becomes an
 * invite entry with a normalized role.
 */
package com.example.util

import org.json.JSONArray

suspend fun fetchWorkspaceInvites(): List<CloudSyncManager.WorkspaceInviteRow> {
    // Without configuration, no request is sent.
    if (!CloudSyncManager.isSupabaseConfigured()) return emptyList()
    val url = "${CloudSyncManager.SUPABASE_URL}/workspace_invites?select=workspace_code,email,role,used_at&order=workspace_code.asc"
    return CloudSyncManager.executeRequestWithAuthRetry(url, "GET") { r ->
        if (!r.isSuccessful) return@executeRequestWithAuthRetry null
        // A missing body parses as an empty array.
        val raw = r.body?.string() ?: "[]"
        val arr = JSONArray(raw)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // An absent role becomes TEAM before normalizing. An invite counts as used when
            // used_at is present and non-null.
            CloudSyncManager.WorkspaceInviteRow(
                workspaceCode = o.optString("workspace_code", ""),
                email = o.optString("email", ""),
                role = Roles.normalize(o.optString("role", "TEAM")),
                used = !o.isNull("used_at")
            )
        }
    } ?: emptyList()
}
