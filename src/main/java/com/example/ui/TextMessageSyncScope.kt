/*
 * Runs two independent polling loops in the supplied scope, each ending once its coroutine is no
 * longer active. Each fetched message has its sender passed to ensureUserExists before insertion.
 */
package com.example.ui

import com.example.util.CloudSyncManager
import com.example.util.fetchTextMessagesOnly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun MainViewModel.startTextMessageSync(scope: CoroutineScope) {
    // Fast polling sync for text messages (every 3 seconds)
    scope.launch {
        while (isActive) {
            CloudSyncManager.fetchTextMessagesOnly { msg ->
                ensureUserExists(msg.senderEmail)
                repository.insertTextMessage(msg)
            }
            // The wait starts after the fetch finishes, so a slow fetch lengthens the cycle.
            delay(3000L)
        }
    }
    
    // Regular workspace sync every 30 seconds
    scope.launch {
        while (isActive) {
            triggerWorkspaceSync(true)
            delay(30000L)
        }
    }
}
