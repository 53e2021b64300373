package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM users WHERE email = :email")
    suspend fun getUserByEmail(email: String): UserEntity?

    @Query("SELECT * FROM users")
    fun getAllUsers(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users")
    suspend fun getLocalUsersList(): List<UserEntity>

    /**
     * REPLACE overwrites the whole row for an existing email.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserEntity)

    /**
     * IGNORE keeps an existing row for the email as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertUserIfAbsent(user: UserEntity)

    @Delete
    suspend fun deleteUser(user: UserEntity)

    /**
     * Deletes the users of workspaceCode, like the other by-workspace deletes; 'CEO_ADMIN' rows
     * always survive.
     */
    @Query("DELETE FROM users WHERE workspaceSyncCode != 'CEO_ADMIN' AND workspaceSyncCode = :workspaceCode")
    suspend fun deleteUsersByWorkspace(workspaceCode: String)
}
