/*
 * Keeps users sharing the current user's sync code plus that user; blank or missing code keeps
 * all.
 */
package com.example.ui

import com.example.data.local.UserEntity

fun MainViewModel.allUsers(allUsers: List<UserEntity>, currentUser: UserEntity?): List<UserEntity> {
    val userCode = currentUser?.workspaceSyncCode ?: ""
    return if (userCode.isBlank()) allUsers else allUsers.filter { it.workspaceSyncCode == userCode || it.email == currentUser?.email }
}
