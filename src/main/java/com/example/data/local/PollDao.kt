/*
 * Room DAO for the polls table: observe all polls newest first, and insert, update, fetch or
 * delete them by id or workspace code.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PollDao {
    @Query("SELECT * FROM polls ORDER BY timestamp DESC")
    fun getAllPolls(): Flow<List<PollEntity>>

    /**
     * REPLACE overwrites a stored poll that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoll(poll: PollEntity)

    @Update
    suspend fun updatePoll(poll: PollEntity)

    @Query("DELETE FROM polls WHERE pollId = :id")
    suspend fun deletePollById(id: String)

    @Query("DELETE FROM polls WHERE workspaceSyncCode = :workspaceCode")
    suspend fun deletePollsByWorkspace(workspaceCode: String)

    /**
     * Returns null when no poll has the given pollId.
     */
    @Query("SELECT * FROM polls WHERE pollId = :id")
    suspend fun getPollById(id: String): PollEntity?
}
