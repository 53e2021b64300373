/*
 * Declares Room access to `message_reactions`: two Flow reads, whole-table and per message, an
 * insert and a delete keyed by message and user.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReactionDao {
    @Query("SELECT * FROM message_reactions")
    fun getAllReactions(): Flow<List<MessageReactionEntity>>

    @Query("SELECT * FROM message_reactions WHERE messageId = :messageId")
    fun getReactionsForMessage(messageId: String): Flow<List<MessageReactionEntity>>

    /**
     * A row that conflicts on a key is replaced rather than rejected, so repeating the call
     * overwrites the stored reaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReaction(reaction: MessageReactionEntity)

    /**
     * Both conditions must match, so only that user's reaction on that message is removed.
     */
    @Query("DELETE FROM message_reactions WHERE messageId = :messageId AND userEmail = :userEmail")
    suspend fun deleteReaction(messageId: String, userEmail: String)
}
