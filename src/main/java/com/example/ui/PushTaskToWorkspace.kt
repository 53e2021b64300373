package com.example.ui

import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager

/**
 * Returns pushTask's result for the current workspace project, sent with the user's sync code.
 */
suspend fun MainViewModel.pushTaskToWorkspace(user: UserEntity, task: TaskEntity): Boolean {
    return CloudSyncManager.pushTask(
        projectId = workspaceProjectId.value,
        syncCode = user.workspaceSyncCode,
        task = task
    )
}
