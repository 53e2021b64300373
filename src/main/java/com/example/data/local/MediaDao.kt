package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaDao {
    @Query("SELECT * FROM media_files ORDER BY timestamp DESC")
    fun getAllMedia(): Flow<List<MediaEntity>>

    @Query("SELECT * FROM media_files")
    suspend fun getLocalMediaList(): List<MediaEntity>

    /**
     * REPLACE lets a likes or comments change be saved by re-inserting a copy() of the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedia(media: MediaEntity)

    @Delete
    suspend fun deleteMedia(media: MediaEntity)

    @Query("DELETE FROM media_files WHERE workspaceSyncCode = :workspaceCode")
    suspend fun deleteMediaByWorkspace(workspaceCode: String)
}
