/*
 * Defines one row of the `polls` table; a new instance gets a random UUID key, the current time in
 * milliseconds and empty strings for unset text fields.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "polls")
data class PollEntity(
    @PrimaryKey val pollId: String = UUID.randomUUID().toString(),
    val creatorEmail: String,
    val topic: String,
    val approvals: String = "",
    val disapprovals: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val workspaceSyncCode: String = ""
)
