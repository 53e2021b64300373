/*
 * Sends a Phoenix heartbeat over the active sync WebSocket every 25 seconds until the calling
 * coroutine is cancelled.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runRealtimeSyncHeartbeat() {
    var ref = 1
    while (isActive) {
        delay(25000)
        // With no open socket, this tick is skipped and ref does not advance.
        val ws = CloudSyncManager.activeWebSocket ?: continue
        try {
            ws.send("""{"topic": "phoenix", "event": "heartbeat", "payload": {}, "ref": "${ref++}"}""")
        } catch (e: Exception) {
            Log.e("CloudSyncManager", "Heartbeat send error", e)
        }
    }
}
