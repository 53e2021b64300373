/*
 * Declares Room access to `tasks`, splitting rows on the literal assignedEmail value
 * 'CLOUD_SHARED': shared rows are observed as a newest-first Flow, other rows fetched once as a
 * list.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Query("SELECT * FROM tasks WHERE assignedEmail = 'CLOUD_SHARED' ORDER BY timestamp DESC")
    fun getSharedTasks(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks ORDER BY timestamp DESC")
    fun getAllTasks(): Flow<List<TaskEntity>>

    /**
     * In SQL a comparison with NULL is never true, so rows whose assignedEmail is NULL are left
     * out here too.
     */
    @Query("SELECT * FROM tasks WHERE assignedEmail != 'CLOUD_SHARED'")
    suspend fun getLocalTasksList(): List<TaskEntity>

    /**
     * The returned Long is the row id SQLite assigns; a conflicting row is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(task: TaskEntity): Long

    /**
     * Matches the row by primary key; an entity whose key is not stored changes nothing.
     */
    @Update
    suspend fun updateTask(task: TaskEntity)

    @Query("DELETE FROM tasks WHERE id = :id")
    suspend fun deleteTaskById(id: String)

    @Query("DELETE FROM tasks WHERE workspaceSyncCode = :workspaceCode")
    suspend fun deleteTasksByWorkspace(workspaceCode: String)
}
