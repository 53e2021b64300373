/*
 * Converts a JSON object into an AppNotificationEntity and passes it to a required suspending
 * callback.
 */
package com.example.util

import com.example.data.local.AppNotificationEntity
import org.json.JSONObject

class NotificationFetcher(
    private val onNotificationFetched: suspend (AppNotificationEntity) -> Unit,
    private val obj: JSONObject
) {
    
    suspend fun fetch() {
        // getString makes title and message mandatory, so a missing key throws JSONException
        // before the callback runs. Timestamp and type fall back to the current time and "ADMIN".
        val title = obj.getString("title")
        val message = obj.getString("message")
        val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
        val type = obj.optString("type", "ADMIN")
        
        val entity = AppNotificationEntity(
            id = 0,
            title = title,
            message = message,
            timestamp = timestamp,
            type = type
        )
        onNotificationFetched(entity)
    }
}
