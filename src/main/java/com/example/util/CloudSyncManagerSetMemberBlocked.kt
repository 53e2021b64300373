/*
 * Sets or clears a member's blocked flag by email through the set_member_blocked RPC. It returns
 * true only when the server replies with ok set to true.
 */
package com.example.util

import org.json.JSONObject

internal suspend fun CloudSyncManager.setMemberBlockedRequest(email: String, blocked: Boolean): Boolean {
        if (!CloudSyncManager.isSupabaseConfigured()) return false
        val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/rpc/set_member_blocked"
        // Only the email is escaped; blocked is written as a bare true or false.
        val json = "{\"p_email\": \"${CloudSyncManager.escapeJson(email)}\", \"p_blocked\": $blocked}"
        return try {
            val responseStr = executeRequestWithAuthRetry(url, method = "POST", jsonBody = json, block = { if (it.isSuccessful) it.body?.string() ?: "" else null })
            // A missing ok field reads as false, the same as a failed request.
            if (responseStr.isNullOrBlank()) false
            else JSONObject(responseStr).optBoolean("ok", false)
        } catch (e: Exception) {
            android.util.Log.e("CloudSyncManager", "setMemberBlocked failed", e)
            false
        }
    }
