package com.example.util

/**
 * Flags not passed default to false, meaning not succeeded.
 */
data class SyncResult(
    val usersSucceeded: Boolean,
    val tasksSucceeded: Boolean,
    val mediaSucceeded: Boolean,
    val chatsSucceeded: Boolean = false,
    val clientsSucceeded: Boolean = false,
    val notificationsSucceeded: Boolean = false,
    val groupsSucceeded: Boolean = false,
    val pollsSucceeded: Boolean = false
)
