/*
 * Row of the chats table. An id that is not given becomes a random UUID string. approvals and
 * disapprovals start as empty strings.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "chats")
data class ChatMessageEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val senderEmail: String,
    val receiverEmail: String,
    val messageText: String,
    val timestamp: Long = System.currentTimeMillis(),
    val approvals: String = "",
    val disapprovals: String = ""
)
