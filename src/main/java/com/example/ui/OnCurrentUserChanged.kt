package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs on each change of current user. A null user or an empty sync code stops both subscriptions
 * started below.
 */
private suspend fun MainViewModel.onCurrentUserChanged(user: UserEntity?) {
    // Case-insensitive match, so "admin" also unlocks admin mode. A null user gives false.
    val role = user?.role?.uppercase()
    _isAdminModeUnlocked.value = (role == "ADMIN")
    if (user != null && user.workspaceSyncCode.isNotEmpty()) {
        val syncCode = user.workspaceSyncCode
        // Callbacks are plain lambdas, so each store write is launched on viewModelScope. Launched
        // writes have no guaranteed order between events.
        CloudSyncManager.startRealtimeSync(
            syncCode = syncCode,
            onUserFetched = { newUser ->
                viewModelScope.launch { saveSyncedUser(newUser) }
            },
            onUserDeleted = { email ->
                viewModelScope.launch { deleteSyncedUser(email) }
            },
            onTaskFetched = { task ->
                viewModelScope.launch { saveSyncedTask(task) }
            },
            onTaskDeleted = { taskId ->
                viewModelScope.launch { deleteSyncedTask(taskId) }
            },
            onChatFetched = { msg ->
                viewModelScope.launch { saveSyncedChatMessage(msg) }
            },
            onChatDeleted = { messageId ->
                viewModelScope.launch { deleteSyncedChatMessage(messageId) }
            },
            onNotificationFetched = { notification ->
                viewModelScope.launch { saveSyncedNotification(notification) }
            },
            onPollFetched = { poll ->
                viewModelScope.launch { saveSyncedPoll(poll) }
            },
            onPollDeleted = { pollId ->
                viewModelScope.launch { deleteSyncedPoll(pollId) }
            },
            onMediaFetched = { media ->
                viewModelScope.launch { saveSyncedMedia(media) }
            },
            onMediaDeleted = { mediaId ->
                viewModelScope.launch { deleteSyncedMedia(mediaId) }
            },
            onReactionFetched = { reaction ->
                viewModelScope.launch { saveSyncedReaction(reaction) }
            },
            onReactionRemoved = { messageId, voter ->
                viewModelScope.launch { deleteSyncedReaction(messageId, voter) }
            }
        )
        // Listen for new incoming chat messages
        CloudSyncManager.listenForNewMessages { msg ->
            viewModelScope.launch { handleIncomingTextMessage(msg) }
        }
        // Suspends until runWorkspaceSync and any children it launches finish, and passes their
        // failures to the caller.
        coroutineScope {
            runWorkspaceSync()
        }
    } else {
        // Both calls are needed because realtime sync and message listening are separate
        // subscriptions.
        CloudSyncManager.stopRealtimeListeners()
        CloudSyncManager.unsubscribeNewMessages()
    }
}
