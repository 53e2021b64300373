/*
 * Room DAO for the notifications table: a newest-first Flow for observers, plus suspend calls to
 * insert, check for duplicates, delete one row or clear them all.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    @Query("SELECT * FROM notifications ORDER BY timestamp DESC")
    fun getAllNotifications(): Flow<List<AppNotificationEntity>>

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotification(notification: AppNotificationEntity)

    /**
     * Returns a count rather than a boolean. A match needs the exact title, message and timestamp.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE title = :title AND message = :message AND timestamp = :timestamp")
    suspend fun existsNotification(title: String, message: String, timestamp: Long): Int

    /**
     * Removes every notification row, so observers of getAllNotifications then receive an empty
     * list.
     */
    @Query("DELETE FROM notifications")
    suspend fun clearAllNotifications()

    @Delete
    suspend fun deleteNotification(notification: AppNotificationEntity)
}
