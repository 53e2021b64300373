/*
 * Maps ClientEntity objects to rows of the clients table and back. Inserts and entity deletes go
 * through two adapters that hold the SQL and bind fields by position. Reads and the deletes by
 * code or workspace each prepare their own statement, bind it, step it and close it in a finally
 * block. getAllClientsFlow re-runs its query whenever the clients table changes, while
 * getLocalClientsList and getClientByCode read once. isBlocked is stored as an integer and turned
 * back into a Boolean on every read.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room DAO over the clients table, keyed by clientCode.
 */
public class ClientDao_Impl(
  private val __db: RoomDatabase,
) : ClientDao {
  /**
   * Because of OR REPLACE, inserting a client whose key already exists overwrites the stored row
   * instead of failing, so the same call works as both add and update.
   */
  private val __insertAdapterOfClientEntity: EntityInsertAdapter<ClientEntity> = object
      : EntityInsertAdapter<ClientEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `clients` (`clientCode`,`clientName`,`workspaceSyncCode`,`isBlocked`) VALUES (?,?,?,?)"

    // Positions 1 to 4 follow the column list in the query above. Reordering either side would
    // store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
      statement.bindText(1, entity.clientCode)
      statement.bindText(2, entity.clientName)
      statement.bindText(3, entity.workspaceSyncCode)
      // true is stored as 1 and false as 0.
      val _tmpIsBlocked: Int = if (entity.isBlocked) 1 else 0
      statement.bindLong(4, _tmpIsBlocked.toLong())
    }
  }

  /**
   * Only clientCode is bound, so the entity's other fields do not need to match the stored row. A
   * code with no row deletes nothing.
   */
  private val __deleteAdapterOfClientEntity: EntityDeleteOrUpdateAdapter<ClientEntity> = object
      : EntityDeleteOrUpdateAdapter<ClientEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `clients` WHERE `clientCode` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
      statement.bindText(1, entity.clientCode)
    }
  }

  /**
   * The Flow emits a full fresh list when collected and again after any write to clients,
   * including writes made through the other methods here.
   */
  public override fun getAllClientsFlow(): Flow<List<ClientEntity>> {
    val _sql: String = "SELECT * FROM clients"
    // false runs the query outside a transaction. The array names the table whose changes trigger
    // a re-query.
    return createFlow(__db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because SELECT * fixes no column order. A missing column
        // throws instead of reading the wrong one.
        val _columnIndexOfClientCode: Int = getColumnIndexOrThrow(_stmt, "clientCode")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _result: MutableList<ClientEntity> = mutableListOf()
        // step returns false once past the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpClientCode: String
          _tmpClientCode = _stmt.getText(_columnIndexOfClientCode)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpIsBlocked: Boolean
          // Any non-zero value reads as true: 1 gives true and 0 gives false.
          _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
          _item = ClientEntity(_tmpClientCode,_tmpClientName,_tmpWorkspaceSyncCode,_tmpIsBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read or the constructor throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as the Flow above but reads once. true marks the access read-only, and
   * false keeps it out of a transaction.
   */
  public override suspend fun getLocalClientsList(): List<ClientEntity> {
    val _sql: String = "SELECT * FROM clients"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientCode: Int = getColumnIndexOrThrow(_stmt, "clientCode")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _result: MutableList<ClientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpClientCode: String
          _tmpClientCode = _stmt.getText(_columnIndexOfClientCode)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpIsBlocked: Boolean
          _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
          _item = ClientEntity(_tmpClientCode,_tmpClientName,_tmpWorkspaceSyncCode,_tmpIsBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes pass false for read-only and true to run inside a transaction, so the insert either
   * lands whole or not at all.
   */
  public override suspend fun insertClient(client: ClientEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClientEntity.insert(_connection, client)
  }

  /**
   * Deleting an entity whose code is not stored changes nothing.
   */
  public override suspend fun deleteClient(client: ClientEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfClientEntity.handle(_connection, client)
  }

  /**
   * Deletes by key without needing the full entity. A code that matches nothing changes no rows
   * and raises no error.
   */
  public override suspend fun deleteClientByCode(code: String): Unit {
    val _sql: String = "DELETE FROM clients WHERE clientCode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Statement parameters are numbered from 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        // A DELETE returns no rows, so one step runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every client whose workspaceSyncCode equals the argument, however many there are.
   */
  public override suspend fun deleteClientsByWorkspace(workspaceCode: String): Unit {
    val _sql: String = "DELETE FROM clients WHERE workspaceSyncCode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceCode)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 stops after the first match. The method returns null when nothing matches, so callers
   * must handle a missing client.
   */
  public override suspend fun getClientByCode(code: String): ClientEntity? {
    val _sql: String = "SELECT * FROM clients WHERE clientCode = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfClientCode: Int = getColumnIndexOrThrow(_stmt, "clientCode")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _result: ClientEntity?
        if (_stmt.step()) {
          val _tmpClientCode: String
          _tmpClientCode = _stmt.getText(_columnIndexOfClientCode)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpIsBlocked: Boolean
          _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
          _result = ClientEntity(_tmpClientCode,_tmpClientName,_tmpWorkspaceSyncCode,_tmpIsBlocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because every column maps directly to text or an integer without a type
   * converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
