/*
 * Sends one user record as a hand-built JSON string to the users endpoint and returns whether the
 * POST succeeded. The role passes through Roles.normalize before it is written, and isVerified and
 * isBlocked appear as raw JSON booleans.
 */
package com.example.util

import kotlin.text.trimIndent
import okhttp3.Response

/**
 * Syncs a user/account to the workspace's Supabase 'users' table.
 */
suspend fun CloudSyncManager.pushUser(user: com.example.data.local.UserEntity, syncCode: String): Boolean {
    // Prefer the entity's own workspace code; fall back to the caller's.
    val effectiveSyncCode = user.workspaceSyncCode.ifBlank { syncCode }
    // Only when both the entity's code and the argument are blank is nothing sent and false
    // returned; for example, "" plus "W1" still syncs under W1.
    if (effectiveSyncCode.isBlank()) return false
    val url = "${CloudSyncManager.SUPABASE_URL}/users"
    val json = """
            {
                "email": "${CloudSyncManager.escapeJson(user.email)}",
                "display_name": "${CloudSyncManager.escapeJson(user.displayName)}",
                "profile_photo_url": "${CloudSyncManager.escapeJson(user.profilePhotoUrl)}",
                "is_verified": ${user.isVerified},
                "workspace_code": "$effectiveSyncCode",
                "role": "${Roles.normalize(user.role)}",
                "is_blocked": ${user.isBlocked}
            }
        """.trimIndent()
    fun userResponseOk(response: Response): Boolean {
        // A failed response hands its body text to notePlanRefusal before the result is reported.
        if (!response.isSuccessful) CloudSyncManager.notePlanRefusal(response.body?.string())
        return response.isSuccessful
    }
    return CloudSyncManager.executeRequestWithAuthRetry(url, "POST", json) { userResponseOk(it) } ?: false
}
