/*
 * Reads and writes MessageReactionEntity rows in message_reactions through one shared Room
 * database. upsertReaction uses an insert adapter whose INSERT OR REPLACE deletes any row that
 * clashes on a key or unique constraint before writing the new one, and deleteReaction removes
 * rows by message and user rather than by the row's own id. getAllReactions and
 * getReactionsForMessage are flows that re-run their query and emit a complete new list after any
 * write to message_reactions. Each query maps columns by name and closes its statement in a
 * finally block.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room DAO over the message_reactions table, keyed by messageId and userEmail together, so a
 * user holds at most one reaction per message.
 */
public class ReactionDao_Impl(
  private val __db: RoomDatabase,
) : ReactionDao {
  private val __insertAdapterOfMessageReactionEntity: EntityInsertAdapter<MessageReactionEntity> = object
      : EntityInsertAdapter<MessageReactionEntity>() {
    // All seven columns, the text id included, come from the entity; SQLite fills none of them
    // here.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `message_reactions` (`id`,`messageId`,`messageSource`,`userEmail`,`emoji`,`workspaceCode`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

    // Binding positions must follow the column list in createQuery: 1 is id and 7 is createdAt,
    // the only numeric column.
    protected override fun bind(statement: SQLiteStatement, entity: MessageReactionEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.messageId)
      statement.bindText(3, entity.messageSource)
      statement.bindText(4, entity.userEmail)
      statement.bindText(5, entity.emoji)
      statement.bindText(6, entity.workspaceCode)
      statement.bindLong(7, entity.createdAt)
    }
  }

  public override fun getAllReactions(): Flow<List<MessageReactionEntity>> {
    val _sql: String = "SELECT * FROM message_reactions"
    // There is no ORDER BY, so the list comes back in whatever order SQLite returns it.
    return createFlow(__db, false, arrayOf("message_reactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name once per run, before any row is stepped, so a reordered table
        // does not shift the mapping, and a missing column throws instead of yielding partial
        // entities.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfMessageSource: Int = getColumnIndexOrThrow(_stmt, "messageSource")
        val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfWorkspaceCode: Int = getColumnIndexOrThrow(_stmt, "workspaceCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MessageReactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageReactionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpMessageSource: String
          _tmpMessageSource = _stmt.getText(_columnIndexOfMessageSource)
          val _tmpUserEmail: String
          _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpWorkspaceCode: String
          _tmpWorkspaceCode = _stmt.getText(_columnIndexOfWorkspaceCode)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MessageReactionEntity(_tmpId,_tmpMessageId,_tmpMessageSource,_tmpUserEmail,_tmpEmoji,_tmpWorkspaceCode,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getReactionsForMessage(messageId: String): Flow<List<MessageReactionEntity>> {
    val _sql: String = "SELECT * FROM message_reactions WHERE messageId = ?"
    // The flow watches the whole table, not only rows for messageId, so a reaction on any message
    // makes this query run again and emit, even when this message's list is unchanged.
    return createFlow(__db, false, arrayOf("message_reactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // messageId is bound as a parameter, so its characters are matched literally and never
        // read as SQL.
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfMessageSource: Int = getColumnIndexOrThrow(_stmt, "messageSource")
        val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfWorkspaceCode: Int = getColumnIndexOrThrow(_stmt, "workspaceCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MessageReactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageReactionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpMessageSource: String
          _tmpMessageSource = _stmt.getText(_columnIndexOfMessageSource)
          val _tmpUserEmail: String
          _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpWorkspaceCode: String
          _tmpWorkspaceCode = _stmt.getText(_columnIndexOfWorkspaceCode)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MessageReactionEntity(_tmpId,_tmpMessageId,_tmpMessageSource,_tmpUserEmail,_tmpEmoji,_tmpWorkspaceCode,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction; a clashing row is deleted and this one written, so the stored
   * createdAt becomes this entity's value, not the earlier one.
   */
  public override suspend fun upsertReaction(reaction: MessageReactionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageReactionEntity.insert(_connection, reaction)
  }

  public override suspend fun deleteReaction(messageId: String, userEmail: String): Unit {
    // Matches on messageId and userEmail instead of id, so every row for that pair is removed; a
    // pair with no row is a no-op and raises no error.
    val _sql: String = "DELETE FROM message_reactions WHERE messageId = ? AND userEmail = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 2
        _stmt.bindText(_argIndex, userEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column binds directly as text or a long, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
