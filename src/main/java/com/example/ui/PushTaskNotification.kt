/*
 * Sends a notification to the user's workspace sync code and returns pushNotification's result.
 * The type is "TASK", or "TASK:" plus the tag when the tag is not blank.
 */
package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.pushNotification

suspend fun MainViewModel.pushTaskNotification(user: UserEntity, notifTitle: String, notifMsg: String, clientTag: String): Boolean {
    return CloudSyncManager.pushNotification(
        syncCode = user.workspaceSyncCode,
        title = notifTitle,
        message = notifMsg,
        type = if (clientTag.isNotBlank()) "TASK:$clientTag" else "TASK"
    )
}
