/*
 * Defines the Room row for the users table.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Email is the key, so UserDao's REPLACE insert overwrites a same-email user, while IGNORE keeps
 * the existing row.
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val email: String,
    val displayName: String,
    val profilePhotoUrl: String = "",
    val isVerified: Boolean = false,
    val workspaceSyncCode: String = "",
    val role: String = "TEAM",
    val isBlocked: Boolean = false
)
