package com.example.ui

import com.example.data.local.ClientEntity
import com.example.util.CloudSyncManager
import com.example.util.setClientBlockedRequest

/** Mirrors the updated client block flag to the cloud. */
suspend fun pushClientBlockedState(updated: ClientEntity, blocked: Boolean): Boolean =
    CloudSyncManager.setClientBlockedRequest(updated.clientCode, blocked)
