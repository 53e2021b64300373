/*
 * Room DAO for the clients table, keyed by clientCode. It offers a live Flow and a one-shot list
 * of all rows, a replacing insert, and deletes by entity, code or workspaceSyncCode.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    /**
     * The same query as getLocalClientsList, but as a Flow that re-emits on each change to
     * clients.
     */
    @Query("SELECT * FROM clients")
    fun getAllClientsFlow(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients")
    suspend fun getLocalClientsList(): List<ClientEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClient(client: ClientEntity)

    /**
     * Room matches the row by its primary key clientCode, so this has the same effect as
     * deleteClientByCode.
     */
    @Delete
    suspend fun deleteClient(client: ClientEntity)

    @Query("DELETE FROM clients WHERE clientCode = :code")
    suspend fun deleteClientByCode(code: String)

    @Query("DELETE FROM clients WHERE workspaceSyncCode = :workspaceCode")
    suspend fun deleteClientsByWorkspace(workspaceCode: String)

    /**
     * Returns null when no client has the code.
     */
    @Query("SELECT * FROM clients WHERE clientCode = :code LIMIT 1")
    suspend fun getClientByCode(code: String): ClientEntity?
}
