/*
 * Loops until the scope is cancelled, sending a Phoenix heartbeat over the shared message socket
 * every 25 seconds and skipping ticks while no socket is set.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Keeps the message socket's Phoenix channel alive with a heartbeat every 25 seconds
internal suspend fun CoroutineScope.heartbeatLoop() {
    var ref = 1
    while (isActive) {
        delay(25_000)
        val ws = CloudSyncManager.messageWebSocket
        if (ws != null) {
            try {
                // ref advances once per attempt with a socket, even if send throws.
                val heartbeat = """{"topic": "phoenix", "event": "heartbeat", "payload": {}, "ref": "${ref++}"}"""
                ws.send(heartbeat)
            } catch (e: Exception) {
                Log.e("CloudSyncManager", "Message heartbeat send error", e)
            }
        }
    }
}
