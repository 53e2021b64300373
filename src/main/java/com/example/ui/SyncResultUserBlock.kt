package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.local.UserEntity
import kotlinx.coroutines.launch

/**
 * Records the fetched user's email and stores the user locally, keeping the
 * existing display name and photo when the fetched ones are empty.
 */
fun MainViewModel.syncResultUserBlock(
    fetchedUserEmails: MutableSet<String>,
    u: UserEntity
) {
    // The email is recorded at once, before the launched store below has run.
    fetchedUserEmails.add(u.email)
    viewModelScope.launch {
        val existingUser = repository.getUserByEmail(u.email)
        val mergedUser = if (existingUser != null) {
            // Empty fetched name or photo would otherwise overwrite the stored ones; all other
            // fields come from the fetched user.
            u.copy(
                displayName = if (u.displayName.isNotEmpty()) u.displayName else existingUser.displayName,
                profilePhotoUrl = if (u.profilePhotoUrl.isNotEmpty()) u.profilePhotoUrl else existingUser.profilePhotoUrl
            )
        } else {
            u
        }
        repository.insertUser(mergedUser)
    }
}
