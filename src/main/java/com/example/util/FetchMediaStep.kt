/*
 * Combines one JSON object with the caller's title, sync code and task id into a media entity,
 * then passes it to the callback.
 */
package com.example.util

import com.example.data.local.MediaEntity
import org.json.JSONObject

suspend fun fetchMediaStep(
    onMediaFetched: suspend (MediaEntity) -> Unit,
    obj: JSONObject,
    titlePart: String,
    syncCode: String,
    taskPart: String
) {
    // Only id, url and type throw when absent. A missing timestamp takes the current time, so it
    // differs on every fetch.
    onMediaFetched(
        MediaEntity(
            id = obj.getString("id"),
            url = obj.getString("url"),
            type = obj.getString("type"),
            title = titlePart,
            uploaderEmail = obj.optString("uploader_email", ""),
            timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
            workspaceSyncCode = syncCode,
            likes = obj.optString("likes", ""),
            comments = obj.optString("comments", ""),
            clientTag = obj.optString("client_tag", ""),
            associatedTaskId = taskPart
        )
    )
}
