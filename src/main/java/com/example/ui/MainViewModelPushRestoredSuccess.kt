/*
 * Pushes a restored user to the cloud along with the trimmed code and hands back the Boolean
 * outcome.
 */
package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.pushUser

internal suspend fun MainViewModel.pushRestoredSuccess(
    trimmedCode: String,
    restoredUser: UserEntity
): Boolean {
    // Returns the push result unchanged.
    return CloudSyncManager.pushUser(restoredUser, trimmedCode)
}
