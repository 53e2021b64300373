/*
 * Defines the Room row for the text_messages table: one chat message with nullable group, receiver
 * and quoted-reply fields.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Id and timestamp default to a random UUID and creation time; isRead starts false.
 */
@Entity(tableName = "text_messages")
data class TextMessageEntity(
    @PrimaryKey val messageId: String = UUID.randomUUID().toString(),
    val senderEmail: String,
    val groupId: String?,
    val receiverEmail: String?,
    val messageText: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val replyToSender: String? = null,
    val replyToText: String? = null
)
