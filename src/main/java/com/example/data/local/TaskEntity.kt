/*
 * Defines the Room row for the tasks table, one column per property.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Id defaults to a fresh random UUID and timestamp to creation time in milliseconds; shared starts
 * false.
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String,
    val status: String,
    val jalaliDate: String,
    val creatorEmail: String,
    val assignedEmail: String,
    val shared: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val workspaceSyncCode: String = "",
    val clientTag: String = ""
)
