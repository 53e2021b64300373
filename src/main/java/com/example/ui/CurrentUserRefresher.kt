/*
 * Swaps the view model's current user for its email match in a newly given list.
 */
package com.example.ui

import com.example.data.local.UserEntity

class CurrentUserRefresher(private val model: MainViewModel) {
    suspend operator fun invoke(users: List<UserEntity>) {
        val current = model._currentUser.value
        if (current != null) {
            val freshUser = users.firstOrNull { it.email == current.email }
            // No match or an equal entry leaves the current user untouched.
            if (freshUser != null && freshUser != current) {
                model._currentUser.value = freshUser
            }
        }
    }
}
