/*
 * Stores a synced group member through the view model's repository.
 */
package com.example.ui

import com.example.data.local.GroupMemberEntity

suspend fun MainViewModel.insertSyncedMember(member: GroupMemberEntity) {
        repository.insertMember(member)
    }
