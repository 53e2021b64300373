/*
 * Stores an incoming user by email, merging it with any locally stored record before insertion.
 */
package com.example.ui

import com.example.data.local.UserEntity

class UserMerger(private val model: MainViewModel, private val user: UserEntity) {
    suspend operator fun invoke() {
        val existingLocal = model.repository.getUserByEmail(user.email)
        // Blank incoming name or photo falls back to the locally stored value
        val finalUser = if (existingLocal != null) {
            // Other fields come from the incoming user; a whitespace-only name or URL counts as
            // non-empty and is kept.
            user.copy(
                displayName = if (user.displayName.isNotEmpty()) user.displayName else existingLocal.displayName,
                profilePhotoUrl = if (user.profilePhotoUrl.isNotEmpty()) user.profilePhotoUrl else existingLocal.profilePhotoUrl
            )
        } else {
            user
        }
        model.repository.insertUser(finalUser)
    }
}
