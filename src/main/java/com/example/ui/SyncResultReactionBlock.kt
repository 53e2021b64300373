package com.example.ui

import com.example.data.local.MessageReactionEntity

/**
 * Stores a fetched message reaction in the local DB.
 */
suspend fun MainViewModel.syncResultReactionBlock(reaction: MessageReactionEntity) {
    // Upserted so a reaction fetched again replaces the stored one.
    repository.upsertReaction(reaction)
}
