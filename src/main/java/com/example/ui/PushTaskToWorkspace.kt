package com.example.ui

import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.pushTask

/**
 * Returns pushTask's result for the task sent with the user's sync code.
 */
suspend fun MainViewModel.pushTaskToWorkspace(user: UserEntity, task: TaskEntity): Boolean {
    return CloudSyncManager.pushTask(
        syncCode = user.workspaceSyncCode,
        task = task
    )
}
