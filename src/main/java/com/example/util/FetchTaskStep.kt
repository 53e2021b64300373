/*
 * Turns one JSON object into a task entity in the given workspace and passes it to the callback.
 */
package com.example.util

import com.example.data.local.TaskEntity
import org.json.JSONObject

suspend fun fetchTaskStep(
    onTaskFetched: suspend (TaskEntity) -> Unit,
    obj: JSONObject,
    syncCode: String
) {
    onTaskFetched(
        TaskEntity(
            id = obj.getString("id"),
            title = obj.getString("title"),
            description = obj.optString("description", ""),
            status = obj.optString("status", "TODO"),
            jalaliDate = obj.optString("jalali_date", ""),
            creatorEmail = obj.optString("creator_email", ""),
            assignedEmail = obj.optString("assigned_email", ""),
            shared = obj.optBoolean("shared", false),
            timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
            workspaceSyncCode = syncCode,
            clientTag = obj.optString("client_tag", "")
        )
    )
}
