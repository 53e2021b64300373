/*
 * Adds the group's id to the caller's fetched set, then stores the group through the repository.
 */
package com.example.ui

import com.example.data.local.ChatGroupEntity

suspend fun MainViewModel.insertSyncedGroup(group: ChatGroupEntity, fetchedGroupIds: MutableSet<String>) {
        fetchedGroupIds.add(group.groupId)
        repository.insertGroup(group)
    }
