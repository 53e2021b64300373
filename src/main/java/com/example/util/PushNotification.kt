/*
 * Extends CloudSyncManager to record one notification for a workspace, giving it a fresh random
 * UUID and the current time as its timestamp.
 */
package com.example.util

import java.util.UUID

/**
 * Push a notification record to the Supabase notifications table
 */
suspend fun CloudSyncManager.pushNotification(syncCode: String, title: String, message: String, type: String): Boolean {
    // A blank sync code returns false without sending a request.
    if (syncCode.isBlank()) return false

    val url = "$SUPABASE_URL/notifications"
    val idStr = UUID.randomUUID().toString()
    val json = """
            {
                "id": "${escapeJson(idStr)}",
                "workspace_code": "${escapeJson(syncCode)}",
                "title": "${escapeJson(title)}",
                "message": "${escapeJson(message)}",
                "timestamp": ${System.currentTimeMillis()},
                "type": "${escapeJson(type)}"
            }
        """.trimIndent()

    // A null request result counts as a failure.
    return executeRequestWithAuthRetry(url, "POST", json) { it.isSuccessful } ?: false
}
