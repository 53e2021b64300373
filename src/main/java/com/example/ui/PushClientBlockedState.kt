package com.example.ui

import com.example.data.local.ClientEntity
import com.example.util.CloudSyncManager

/** Mirrors the updated client block flag to the cloud. */
suspend fun pushClientBlockedState(updated: ClientEntity, blocked: Boolean): Boolean =
    CloudSyncManager.setClientBlocked(updated.clientCode, blocked)
