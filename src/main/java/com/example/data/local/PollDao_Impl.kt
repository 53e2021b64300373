/*
 * Maps PollDao calls onto SQL against the `polls` table of a RoomDatabase, binding PollEntity
 * fields into statements and reading rows back into new PollEntity objects. Inserts and updates go
 * through two adapters built once in init, and deletes use a prepared statement; each write runs
 * through performSuspending on a writable connection inside a transaction. Reads either run once
 * through performSuspending or are wrapped by createFlow, which re-runs the query whenever `polls`
 * changes. Every prepared statement is closed in a finally block, so a thrown error still releases
 * it.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class PollDao_Impl(
  __db: RoomDatabase,
) : PollDao {
  /**
   * Database handle shared by every method; all connections and transactions come from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertPoll call.
   */
  private val __insertAdapterOfPollEntity: EntityInsertAdapter<PollEntity>

  private val __updateAdapterOfPollEntity: EntityDeleteOrUpdateAdapter<PollEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPollEntity = object : EntityInsertAdapter<PollEntity>() {
      // OR REPLACE makes a row with an existing pollId get deleted and rewritten, so insertPoll
      // also acts as an upsert instead of failing on a duplicate key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `polls` (`pollId`,`creatorEmail`,`topic`,`approvals`,`disapprovals`,`timestamp`,`workspaceSyncCode`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PollEntity) {
        // Bind indices 1 to 7 follow the column order in the INSERT list; reordering either side
        // would store values in the wrong columns.
        statement.bindText(1, entity.pollId)
        statement.bindText(2, entity.creatorEmail)
        statement.bindText(3, entity.topic)
        statement.bindText(4, entity.approvals)
        statement.bindText(5, entity.disapprovals)
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.workspaceSyncCode)
      }
    }
    this.__updateAdapterOfPollEntity = object : EntityDeleteOrUpdateAdapter<PollEntity>() {
      // OR ABORT stops the statement on a constraint violation, and the WHERE clause matches by
      // pollId, so an entity whose pollId is not stored changes no row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `polls` SET `pollId` = ?,`creatorEmail` = ?,`topic` = ?,`approvals` = ?,`disapprovals` = ?,`timestamp` = ?,`workspaceSyncCode` = ? WHERE `pollId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PollEntity) {
        statement.bindText(1, entity.pollId)
        statement.bindText(2, entity.creatorEmail)
        statement.bindText(3, entity.topic)
        statement.bindText(4, entity.approvals)
        statement.bindText(5, entity.disapprovals)
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.workspaceSyncCode)
        // The eighth placeholder is the WHERE key, so pollId is both rewritten to itself and used
        // to find the row.
        statement.bindText(8, entity.pollId)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction.
   */
  public override suspend fun insertPoll(poll: PollEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPollEntity.insert(_connection, poll)
  }

  /**
   * The adapter runs the UPDATE built above, binding the entity's own pollId as the lookup key.
   */
  public override suspend fun updatePoll(poll: PollEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPollEntity.handle(_connection, poll)
  }

  public override fun getAllPolls(): Flow<List<PollEntity>> {
    // DESC puts the largest timestamp, the newest poll, first.
    val _sql: String = "SELECT * FROM polls ORDER BY timestamp DESC"
    // Registering the `polls` table makes the Flow emit a freshly queried list after every
    // committed change to that table.
    return createFlow(__db, false, arrayOf("polls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop, and the lookup throws
        // if the column is absent from the result.
        val _columnIndexOfPollId: Int = getColumnIndexOrThrow(_stmt, "pollId")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
        val _columnIndexOfApprovals: Int = getColumnIndexOrThrow(_stmt, "approvals")
        val _columnIndexOfDisapprovals: Int = getColumnIndexOrThrow(_stmt, "disapprovals")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _result: MutableList<PollEntity> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: PollEntity
          val _tmpPollId: String
          _tmpPollId = _stmt.getText(_columnIndexOfPollId)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpTopic: String
          _tmpTopic = _stmt.getText(_columnIndexOfTopic)
          val _tmpApprovals: String
          _tmpApprovals = _stmt.getText(_columnIndexOfApprovals)
          val _tmpDisapprovals: String
          _tmpDisapprovals = _stmt.getText(_columnIndexOfDisapprovals)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          _item = PollEntity(_tmpPollId,_tmpCreatorEmail,_tmpTopic,_tmpApprovals,_tmpDisapprovals,_tmpTimestamp,_tmpWorkspaceSyncCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPollById(id: String): PollEntity? {
    val _sql: String = "SELECT * FROM polls WHERE pollId = ? LIMIT 1"
    // The flags request a read-only connection with no transaction, since this is a single query.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Only one placeholder exists, so the index stays at 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfPollId: Int = getColumnIndexOrThrow(_stmt, "pollId")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
        val _columnIndexOfApprovals: Int = getColumnIndexOrThrow(_stmt, "approvals")
        val _columnIndexOfDisapprovals: Int = getColumnIndexOrThrow(_stmt, "disapprovals")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _result: PollEntity?
        if (_stmt.step()) {
          val _tmpPollId: String
          _tmpPollId = _stmt.getText(_columnIndexOfPollId)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpTopic: String
          _tmpTopic = _stmt.getText(_columnIndexOfTopic)
          val _tmpApprovals: String
          _tmpApprovals = _stmt.getText(_columnIndexOfApprovals)
          val _tmpDisapprovals: String
          _tmpDisapprovals = _stmt.getText(_columnIndexOfDisapprovals)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          _result = PollEntity(_tmpPollId,_tmpCreatorEmail,_tmpTopic,_tmpApprovals,_tmpDisapprovals,_tmpTimestamp,_tmpWorkspaceSyncCode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePollById(id: String): Unit {
    val _sql: String = "DELETE FROM polls WHERE pollId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // One step executes the DELETE; an id with no matching row deletes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePollsByWorkspace(workspaceCode: String): Unit {
    val _sql: String = "DELETE FROM polls WHERE workspaceSyncCode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Every poll carrying this workspace code is removed in one statement.
        _stmt.bindText(_argIndex, workspaceCode)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is bound as text or long directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
