package com.example.util

import kotlinx.coroutines.delay

// After a realtime failure, waits and then restarts realtime sync with the last
// sync code and the last registered handlers. Does nothing if reconnecting is
// disabled or no sync code is set.
internal suspend fun realtimeSyncRetry() {
    // Wait before reconnecting.
    delay(4_000)
    // Read after the delay, so a sync code cleared or changed during the wait is respected.
    val syncCode = CloudSyncManager.lastSyncCode ?: return
    // Also checked after the wait, so turning reconnection off during the delay cancels this
    // retry.
    if (!CloudSyncManager.shouldReconnectRealtime) return
    if (syncCode.isBlank()) return
    // Missing handlers become no-ops, but the reaction handlers are passed as they are and may be
    // null.
    CloudSyncManager.startRealtimeSync(
        syncCode = syncCode,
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
