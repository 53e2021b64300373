package com.example.ui

import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager

/** Mirrors the updated member block flag to the cloud. */
suspend fun pushUserBlockedState(updated: UserEntity, blocked: Boolean): Boolean =
    CloudSyncManager.setMemberBlocked(updated.email, blocked)
