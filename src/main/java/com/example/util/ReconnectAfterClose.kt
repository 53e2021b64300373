package com.example.util

import kotlinx.coroutines.delay

suspend fun reconnectAfterClose() {
    // Waits 4 s so a failing server is not hit in a tight loop.
    kotlinx.coroutines.delay(4000)
    val cb = CloudSyncManager.lastOnMessageReceived
    // Reconnects only while still wanted and a callback is registered.
    if (CloudSyncManager.shouldReconnectMessages && cb != null) {
        // Refresh the token before reconnecting if it is missing
        if (CloudSyncManager.accessToken.isNullOrBlank()) {
            CloudSyncManager.refreshAccessToken()
        }
        CloudSyncManager.listenForNewMessages(cb)
    }
}
