package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager

internal suspend fun MainViewModel.pushRestoredSuccess(
    trimmedCode: String,
    restoredUser: UserEntity
): Boolean {
    val currentProjectId = workspaceProjectId.value
    // Pushes under the currently selected workspace project and returns the push result unchanged.
    val res = CloudSyncManager.pushUser(currentProjectId, trimmedCode, restoredUser)
    return res
}
