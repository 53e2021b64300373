/*
 * Row of the clients table. workspaceSyncCode defaults to an empty string and isBlocked defaults
 * to false.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "clients")
data class ClientEntity(
    @PrimaryKey val clientCode: String,
    val clientName: String,
    val workspaceSyncCode: String = "",
    val isBlocked: Boolean = false
)
