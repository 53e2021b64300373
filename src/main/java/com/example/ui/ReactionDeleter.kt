/*
 * Removes one user's reaction on one message, keyed by message id and user email.
 */
package com.example.ui

class ReactionDeleter(
    private val model: MainViewModel,
    private val messageId: String,
    private val userEmail: String
) {
    suspend operator fun invoke() {
        model.repository.deleteReaction(messageId, userEmail)
    }
}
