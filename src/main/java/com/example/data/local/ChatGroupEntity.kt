/*
 * Row of chat_groups, keyed by a groupId the caller supplies. createdAt defaults to construction
 * time and sets GroupDao's newest-first order.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_groups")
data class ChatGroupEntity(
    @PrimaryKey val groupId: String,
    val groupName: String,
    val creatorEmail: String,
    val createdAt: Long = System.currentTimeMillis()
)
