package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.pushUser

/** Pushes the newly registered account to the cloud workspace. */
suspend fun MainViewModel.pushSignedUpUser(finalCode: String, user: UserEntity): Boolean =
    CloudSyncManager.pushUser(user, finalCode)
