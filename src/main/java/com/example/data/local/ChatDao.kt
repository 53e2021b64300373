/*
 * Room DAO for two message tables, chats and text_messages. Reads return Flows that re-emit the
 * ordered list when their table changes. Inserts and deletes are suspend calls, and an insert
 * replaces any row with the same primary key.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    // Direct chat messages
    @Query("SELECT * FROM chats WHERE receiverEmail = :receiverEmail ORDER BY timestamp ASC")
    fun getChatsForReceiver(receiverEmail: String): Flow<List<ChatMessageEntity>>

    /**
     * The Flow re-emits the full list whenever chats changes.
     */
    @Query("SELECT * FROM chats ORDER BY timestamp ASC")
    fun getAllChats(): Flow<List<ChatMessageEntity>>

    /**
     * Matches both directions of a pair, so for u1=a and u2=b, rows a→b and b→a come back
     * together, oldest first.
     */
    @Query("SELECT * FROM chats WHERE (senderEmail = :u1 AND receiverEmail = :u2) OR (senderEmail = :u2 AND receiverEmail = :u1) ORDER BY timestamp ASC")
    fun getChatsBetweenUsers(u1: String, u2: String): Flow<List<ChatMessageEntity>>

    /**
     * REPLACE overwrites the stored row when the message id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChatMessage(chat: ChatMessageEntity)

    @Query("DELETE FROM chats WHERE id = :id")
    suspend fun deleteChatById(id: String)

    // Text messages (one-to-one or group)
    @Query("SELECT * FROM text_messages WHERE receiverEmail = :groupId OR groupId = :groupId ORDER BY timestamp ASC")
    fun getTextMessagesForGroup(groupId: String): Flow<List<TextMessageEntity>>

    /**
     * This is the same two-way pair filter as getChatsBetweenUsers, but it reads text_messages.
     */
    @Query("SELECT * FROM text_messages WHERE (senderEmail = :u1 AND receiverEmail = :u2) OR (senderEmail = :u2 AND receiverEmail = :u1) ORDER BY timestamp ASC")
    fun getTextMessagesBetweenUsers(u1: String, u2: String): Flow<List<TextMessageEntity>>

    @Query("SELECT * FROM text_messages ORDER BY timestamp ASC")
    fun getAllTextMessages(): Flow<List<TextMessageEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTextMessage(message: TextMessageEntity)

    @Query("DELETE FROM text_messages WHERE messageId = :id")
    suspend fun deleteTextMessageById(id: String)

    /**
     * It uses the same filter as getTextMessagesForGroup, so it removes exactly the rows that
     * query returns for the id.
     */
    @Query("DELETE FROM text_messages WHERE groupId = :groupId OR receiverEmail = :groupId")
    suspend fun deleteTextMessagesByGroupId(groupId: String)
}
