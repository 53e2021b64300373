package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.setMemberBlockedRequest

/** Mirrors the updated member block flag to the cloud. */
suspend fun pushUserBlockedState(updated: UserEntity, blocked: Boolean): Boolean =
    CloudSyncManager.setMemberBlockedRequest(updated.email, blocked)
