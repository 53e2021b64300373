/*
 * Hand-builds a JSON string for a task and POSTs it to the tasks endpoint, returning whether the
 * request succeeded. Most string fields pass through CloudSyncManager.escapeJson before
 * interpolation, while shared and timestamp are written unquoted as a JSON boolean and number.
 */
package com.example.util

import kotlin.text.trimIndent
import okhttp3.Response

/**
 * Syncs a task to the workspace's Supabase 'tasks' table.
 */
suspend fun CloudSyncManager.pushTask(
    syncCode: String,
    task: com.example.data.local.TaskEntity
): Boolean {
    // A blank sync code returns false with no network call, but unlike the poll push, the base URL
    // and key are not checked here.
    if (syncCode.isBlank()) return false
    val url = "${CloudSyncManager.SUPABASE_URL}/tasks"
    val json = """
            {
                "id": "${CloudSyncManager.escapeJson(task.id)}",
                "workspace_code": "$syncCode",
                "title": "${CloudSyncManager.escapeJson(task.title)}",
                "description": "${CloudSyncManager.escapeJson(task.description)}",
                "status": "${CloudSyncManager.escapeJson(task.status)}",
                "jalali_date": "${CloudSyncManager.escapeJson(task.jalaliDate)}",
                "creator_email": "${CloudSyncManager.escapeJson(task.creatorEmail)}",
                "assigned_email": "${CloudSyncManager.escapeJson(task.assignedEmail)}",
                "shared": ${task.shared},
                "timestamp": ${task.timestamp},
                "client_tag": "${CloudSyncManager.escapeJson(task.clientTag)}"
            }
        """.trimIndent()
    fun taskResponseOk(response: Response): Boolean {
        // On a failed status, the response body text (or null if there is none) goes to
        // notePlanRefusal before false is returned.
        if (!response.isSuccessful) CloudSyncManager.notePlanRefusal(response.body?.string())
        return response.isSuccessful
    }
    return CloudSyncManager.executeRequestWithAuthRetry(url, "POST", json) { taskResponseOk(it) } ?: false
}
