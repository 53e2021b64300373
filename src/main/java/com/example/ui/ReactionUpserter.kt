/*
 * Writes one reaction through the repository, inserting it or updating the stored one.
 */
package com.example.ui

import com.example.data.local.MessageReactionEntity

class ReactionUpserter(private val model: MainViewModel, private val reaction: MessageReactionEntity) {
    suspend operator fun invoke() {
        model.repository.upsertReaction(reaction)
    }
}
