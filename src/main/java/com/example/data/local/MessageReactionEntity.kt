/*
 * Room entity storing one emoji reaction by a user to a message in message_reactions.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Unless given, id is a random UUID string and messageSource is "chat".
 */
@Entity(tableName = "message_reactions")
data class MessageReactionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val messageId: String,
    val messageSource: String = "chat",
    val userEmail: String,
    val emoji: String,
    val workspaceCode: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
