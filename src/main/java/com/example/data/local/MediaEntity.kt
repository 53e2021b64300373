/*
 * Room entity describing one stored media item as a row of the media_files table.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Callers must supply url, type, title and uploaderEmail; id defaults to a random UUID string and
 * timestamp to the current epoch milliseconds.
 */
@Entity(tableName = "media_files")
data class MediaEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val url: String,
    val type: String,
    val title: String,
    val uploaderEmail: String,
    val timestamp: Long = System.currentTimeMillis(),
    val workspaceSyncCode: String = "",
    val likes: String = "",
    val comments: String = "",
    val clientTag: String = "",
    val associatedTaskId: String = ""
)
