package com.example.data.local

import androidx.room.Entity

/**
 * One row per user per group: groupId and userEmail together are the key, so inserting the same
 * pair again replaces that membership.
 */
@Entity(tableName = "group_members", primaryKeys = ["groupId", "userEmail"])
data class GroupMemberEntity(
    val groupId: String,
    val userEmail: String,
    val joinedAt: Long = System.currentTimeMillis(),
    val role: String
)
