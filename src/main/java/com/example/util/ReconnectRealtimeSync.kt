/*
 * Waits four seconds, then restarts realtime sync using the sync code and callbacks that
 * CloudSyncManager kept from the previous start. It depends on that shared state being filled in
 * first, and it gives up if reconnecting is off or no code is stored.
 */
package com.example.util

import kotlinx.coroutines.delay

suspend fun reconnectRealtimeSync() {
        // Wait before reconnecting.
        delay(4000L)

        // The state is read after the delay, so changes made during the wait count, and a null or
        // blank code stops the reconnect.
        val code = CloudSyncManager.lastSyncCode
        if (!CloudSyncManager.shouldReconnectRealtime || code.isNullOrBlank()) return

        // Stored callbacks that are null become empty lambdas, but the two reaction callbacks are
        // passed on unchanged.
        CloudSyncManager.startRealtimeSync(
            syncCode = code,
            onUserFetched = CloudSyncManager.lastOnUserFetched ?: {},
            onUserDeleted = CloudSyncManager.lastOnUserDeleted ?: {},
            onTaskFetched = CloudSyncManager.lastOnTaskFetched ?: {},
            onTaskDeleted = CloudSyncManager.lastOnTaskDeleted ?: {},
            onChatFetched = CloudSyncManager.lastOnChatFetched ?: {},
            onChatDeleted = CloudSyncManager.lastOnChatDeleted ?: {},
            onNotificationFetched = CloudSyncManager.lastOnNotificationFetched ?: {},
            onPollFetched = CloudSyncManager.lastOnPollFetched ?: {},
            onPollDeleted = CloudSyncManager.lastOnPollDeleted ?: {},
            onMediaFetched = CloudSyncManager.lastOnMediaFetched ?: {},
            onMediaDeleted = CloudSyncManager.lastOnMediaDeleted ?: {},
            onReactionFetched = CloudSyncManager.lastOnReactionFetched,
            onReactionRemoved = CloudSyncManager.lastOnReactionRemoved
        )
}
