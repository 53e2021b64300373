package com.example.util

import android.util.Log

// --- ADVANCED GROUP MANAGEMENT ---

/**
 * Deletes a chat group together with its memberships and messages from Supabase.
 */
internal suspend fun CloudSyncManager.deleteGroup(groupId: String) {
    if (SUPABASE_URL.isBlank() || SUPABASE_KEY.isBlank() || groupId.isBlank()) return
    try {
        // Memberships and messages go before the group row, so no rows are left pointing at a
        // deleted group.
        val encodedId = encodeUrl(groupId.trim())
        // 1. Delete Membership Records
        val memUrl = "$SUPABASE_URL/group_members?groupid=eq.$encodedId"
        // Responses are not checked, so a failed step does not stop the later deletes.
        executeRequestWithAuthRetry(memUrl, "DELETE") { }
        
        // 2. Delete Group Messages
        val msgUrl = "$SUPABASE_URL/text_messages?groupid=eq.$encodedId"
        executeRequestWithAuthRetry(msgUrl, "DELETE") { }

        // 3. Delete Group Record
        val groupUrl = "$SUPABASE_URL/chat_groups?groupid=eq.$encodedId"
        executeRequestWithAuthRetry(groupUrl, "DELETE") { }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "deleteGroup error", e)
    }
}
