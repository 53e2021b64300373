/*
 * Deletes the first local user matching the email; no match leaves everything unchanged.
 */
package com.example.ui

suspend fun MainViewModel.deleteLocalUser(deletedEmail: String) {
    val users = repository.getLocalUsersList()
    val userToDelete = users.find { it.email == deletedEmail }
    if (userToDelete != null) {
        repository.deleteUser(userToDelete)
    }
}
