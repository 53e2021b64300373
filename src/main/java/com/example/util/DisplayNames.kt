package com.example.util

import com.example.data.local.UserEntity

/**
 * Canonical human-readable name for another user.
 *
 * Resolves a raw email to the display name of a cached user, so a clean name shows without a
 * profile fetch. The user list is scanned linearly.
 */
object DisplayNames {

    /**
     * Resolve [email] to its cached display name, else [fallback], else the email's local part.
     */
    fun of(email: String?, users: List<UserEntity>, fallback: String? = null): String {
        // A null or blank email yields the fallback, or "" when there is none.
        val key = email?.trim().orEmpty()
        if (key.isEmpty()) return fallback ?: ""
        // The first case-insensitive email match wins.
        val resolved = users.firstOrNull { it.email.equals(key, ignoreCase = true) }
            ?.displayName?.trim().orEmpty()
        return resolved.ifEmpty { fallback ?: key.substringBefore("@") }
    }

    /** The display name for a [UserEntity] itself, else the local part of its email. */
    fun of(user: UserEntity?): String =
        user?.displayName?.trim()?.ifEmpty { null } ?: user?.email?.substringBefore("@").orEmpty()
}
