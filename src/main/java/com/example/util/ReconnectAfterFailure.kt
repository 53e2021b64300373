/*
 * After a four-second delay, reopens the message socket with the stored callback if reconnecting
 * is still wanted, refreshing a blank access token first.
 */
package com.example.util

import kotlinx.coroutines.delay

suspend fun reconnectAfterFailure() {
    kotlinx.coroutines.delay(4000)
    val cb = CloudSyncManager.lastOnMessageReceived
    if (CloudSyncManager.shouldReconnectMessages && cb != null) {
        if (CloudSyncManager.accessToken.isNullOrBlank()) {
            CloudSyncManager.refreshAccessToken()
        }
        CloudSyncManager.listenForNewMessages(cb)
    }
}
