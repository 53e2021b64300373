/*
 * Entry point for a workspace sync: it rejects a blank sync code, then runs
 * fetchWorkspaceDataLocked while holding CloudSyncManager.syncMutex, so concurrent callers wait
 * their turn instead of overlapping. The fetch callbacks, onSyncError and language are forwarded
 * unchanged, and the locked call's SyncResult is returned as is.
 */
package com.example.util

import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatGroupEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientEntity
import com.example.data.local.GroupMemberEntity
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.PollEntity
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.data.local.UserEntity
import kotlinx.coroutines.sync.withLock

suspend fun CloudSyncManager.fetchWorkspaceData(
    syncCode: String,
    projectId: String,
    onUserFetched: suspend (UserEntity) -> Unit,
    onTaskFetched: suspend (TaskEntity) -> Unit,
    onChatFetched: suspend (ChatMessageEntity) -> Unit,
    onNotificationFetched: suspend (AppNotificationEntity) -> Unit,
    onMediaFetched: suspend (MediaEntity) -> Unit,
    onClientFetched: suspend (ClientEntity) -> Unit,
    onGroupFetched: suspend (ChatGroupEntity) -> Unit,
    onMemberFetched: suspend (GroupMemberEntity) -> Unit,
    onTextMessageFetched: suspend (TextMessageEntity) -> Unit,
    onPollFetched: suspend (PollEntity) -> Unit,
    onReactionFetched: suspend (MessageReactionEntity) -> Unit,
    onSyncError: suspend (String) -> Unit,
    language: String
): SyncResult {
    // A blank code returns eight false flags at once, without taking the lock or invoking any
    // callback.
    if (syncCode.isBlank()) {
        return SyncResult(false, false, false, false, false, false, false, false)
    }
    // kotlinx Mutex is not reentrant, so nothing run under this lock may call back into this
    // function, or it would suspend forever.
    return CloudSyncManager.syncMutex.withLock {
        CloudSyncManager.fetchWorkspaceDataLocked(
            syncCode, onUserFetched, onTaskFetched, onChatFetched, onNotificationFetched, onMediaFetched,
            onClientFetched, onGroupFetched, onMemberFetched, onTextMessageFetched, onPollFetched, onReactionFetched,
            onSyncError, language
        )
    }
}
