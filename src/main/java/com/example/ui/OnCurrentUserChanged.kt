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
            workspaceSyncCode = syncCode,
            onUserAdded = { newUser ->
                viewModelScope.launch { saveSyncedUser(newUser) }
            },
            onUserRemoved = { email ->
                viewModelScope.launch { deleteSyncedUser(email) }
            },
            onTaskAdded = { task ->
                viewModelScope.launch { saveSyncedTask(task) }
            },
            onTaskRemoved = { taskId ->
                viewModelScope.launch { deleteSyncedTask(taskId) }
            },
            onMessageAdded = { msg ->
                viewModelScope.launch { saveSyncedChatMessage(msg) }
            },
            onMessageRemoved = { messageId ->
                viewModelScope.launch { deleteSyncedChatMessage(messageId) }
            },
            onNotificationAdded = { notification ->
                viewModelScope.launch { saveSyncedNotification(notification) }
            },
            onPollAdded = { poll ->
                viewModelScope.launch { saveSyncedPoll(poll) }
            },
            onPollRemoved = { pollId ->
                viewModelScope.launch { deleteSyncedPoll(pollId) }
            },
            onMediaAdded = { media ->
                viewModelScope.launch { saveSyncedMedia(media) }
            },
            onMediaRemoved = { mediaId ->
                viewModelScope.launch { deleteSyncedMedia(mediaId) }
            },
            onReactionAdded = { reaction ->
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
