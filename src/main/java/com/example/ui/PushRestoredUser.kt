package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.pushUser

/** Pushes a restored user record to the cloud workspace. */
suspend fun MainViewModel.pushRestoredUser(fallbackCode: String, restoredUser: UserEntity): Boolean =
    CloudSyncManager.pushUser(restoredUser, fallbackCode)
