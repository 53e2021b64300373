/*
 * Maps two SQLite tables, chats and text_messages, to ChatMessageEntity and TextMessageEntity rows
 * for the ChatDao interface, using Room's connection and statement APIs. Writes go through
 * performSuspending on a writable connection inside a transaction, either through one of the two
 * insert adapters or through a prepared DELETE. Reads are built with createFlow, which runs the
 * query block when a collector starts and again whenever Room reports a change to the named table.
 * Each flow therefore re-emits a whole fresh list, not a diff. Every read prepares its SQL, binds
 * arguments by 1-based position, resolves column indexes by name, steps through rows in timestamp
 * order and closes the statement in a finally block.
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
 * The database is held for the instance's lifetime and shared by every read and write below.
 * Nothing is kept between calls except the two insert adapters.
 */
public class ChatDao_Impl(
  private val __db: RoomDatabase,
) : ChatDao {
  /**
   * Adapter for chats rows. It pairs the SQL text below with a bind step that fills the seven
   * placeholders in the same column order.
   */
  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity> = object
      : EntityInsertAdapter<ChatMessageEntity>() {
    // OR REPLACE means that a row clashing with a stored row on the table's key or a unique
    // constraint replaces the stored row instead of making the insert fail.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `chats` (`id`,`senderEmail`,`receiverEmail`,`messageText`,`timestamp`,`approvals`,`disapprovals`) VALUES (?,?,?,?,?,?,?)"

    // Positions start at 1 and must match the column list in createQuery: id is 1 and disapprovals
    // is 7. Every field here goes through bindText or bindLong, and none goes through bindNull.
    protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.senderEmail)
      statement.bindText(3, entity.receiverEmail)
      statement.bindText(4, entity.messageText)
      statement.bindLong(5, entity.timestamp)
      statement.bindText(6, entity.approvals)
      statement.bindText(7, entity.disapprovals)
    }
  }

  /**
   * Adapter for text_messages, with nine placeholders. It replaces on conflict just as the chats
   * adapter does.
   */
  private val __insertAdapterOfTextMessageEntity: EntityInsertAdapter<TextMessageEntity> = object
      : EntityInsertAdapter<TextMessageEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `text_messages` (`messageId`,`senderEmail`,`groupId`,`receiverEmail`,`messageText`,`timestamp`,`isRead`,`replyToSender`,`replyToText`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Unlike the chats binding, four columns here are nullable and get an explicit bindNull. A
    // missing group, receiver or reply is therefore stored as SQL NULL, not as text.
    protected override fun bind(statement: SQLiteStatement, entity: TextMessageEntity) {
      statement.bindText(1, entity.messageId)
      statement.bindText(2, entity.senderEmail)
      // Copying the value into a local lets the null check smart-cast it to String for bindText.
      val _tmpGroupId: String? = entity.groupId
      if (_tmpGroupId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpGroupId)
      }
      val _tmpReceiverEmail: String? = entity.receiverEmail
      if (_tmpReceiverEmail == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpReceiverEmail)
      }
      statement.bindText(5, entity.messageText)
      statement.bindLong(6, entity.timestamp)
      // SQLite has no boolean type, so isRead is stored as an integer: true becomes 1 and false
      // becomes 0. The readers turn any nonzero value back into true.
      val _tmp: Int = if (entity.isRead) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmpReplyToSender: String? = entity.replyToSender
      if (_tmpReplyToSender == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpReplyToSender)
      }
      val _tmpReplyToText: String? = entity.replyToText
      if (_tmpReplyToText == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpReplyToText)
      }
    }
  }

  /**
   * The flags ask for a writable connection and a transaction, so the insert either commits whole
   * or not at all. The suspending call returns after the write has finished.
   */
  public override suspend fun insertChatMessage(chat: ChatMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insert(_connection, chat)
  }

  /**
   * Same write path as insertChatMessage, aimed at text_messages through its own adapter.
   */
  public override suspend fun insertTextMessage(message: TextMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTextMessageEntity.insert(_connection, message)
  }

  /**
   * Emits the whole chats table, oldest timestamp first. The list is rebuilt from scratch after
   * every change to chats.
   */
  public override fun getAllChats(): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM chats ORDER BY timestamp ASC"
    // Naming "chats" as the observed table is what makes this flow rerun; a write to text_messages
    // does not trigger it. The false flag runs the query block outside a transaction.
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per run, before stepping, so the loop does not depend
        // on the column order of SELECT *. A missing column throws here instead of producing
        // misread data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderEmail: Int = getColumnIndexOrThrow(_stmt, "senderEmail")
        val _columnIndexOfReceiverEmail: Int = getColumnIndexOrThrow(_stmt, "receiverEmail")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfApprovals: Int = getColumnIndexOrThrow(_stmt, "approvals")
        val _columnIndexOfDisapprovals: Int = getColumnIndexOrThrow(_stmt, "disapprovals")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderEmail: String
          _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail)
          val _tmpReceiverEmail: String
          _tmpReceiverEmail = _stmt.getText(_columnIndexOfReceiverEmail)
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpApprovals: String
          _tmpApprovals = _stmt.getText(_columnIndexOfApprovals)
          val _tmpDisapprovals: String
          _tmpDisapprovals = _stmt.getText(_columnIndexOfDisapprovals)
          // Constructor arguments are positional, so they must follow ChatMessageEntity's
          // parameter order. Swapping two String fields would still compile and would silently mix
          // up the data.
          val _item: ChatMessageEntity = ChatMessageEntity(_tmpId,_tmpSenderEmail,_tmpReceiverEmail,_tmpMessageText,_tmpTimestamp,_tmpApprovals,_tmpDisapprovals)
          _result.add(_item)
        }
        // The list is the block's value, and createFlow emits it to collectors.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same ordering and change tracking as getAllChats, filtered by equality on receiverEmail. A
   * receiver with no rows gives an empty list.
   */
  public override fun getChatsForReceiver(receiverEmail: String): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM chats WHERE receiverEmail = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The single placeholder takes the receiver. Binding happens inside try, so the statement
        // is still closed if binding fails.
        _stmt.bindText(_argIndex, receiverEmail)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderEmail: Int = getColumnIndexOrThrow(_stmt, "senderEmail")
        val _columnIndexOfReceiverEmail: Int = getColumnIndexOrThrow(_stmt, "receiverEmail")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfApprovals: Int = getColumnIndexOrThrow(_stmt, "approvals")
        val _columnIndexOfDisapprovals: Int = getColumnIndexOrThrow(_stmt, "disapprovals")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderEmail: String
          _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail)
          val _tmpReceiverEmail: String
          _tmpReceiverEmail = _stmt.getText(_columnIndexOfReceiverEmail)
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpApprovals: String
          _tmpApprovals = _stmt.getText(_columnIndexOfApprovals)
          val _tmpDisapprovals: String
          _tmpDisapprovals = _stmt.getText(_columnIndexOfDisapprovals)
          val _item: ChatMessageEntity = ChatMessageEntity(_tmpId,_tmpSenderEmail,_tmpReceiverEmail,_tmpMessageText,_tmpTimestamp,_tmpApprovals,_tmpDisapprovals)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // With u2 == 'All' this selects broadcast chats and group chats whose receiver mentions u1;
  // otherwise it selects the direct conversation between u1 and u2.
  public override fun getChatsBetweenUsers(u1: String, u2: String):
      Flow<List<ChatMessageEntity>> {
    // trimMargin strips everything up to and including each leading pipe. SQLite then reads the
    // same query, differing only in whitespace.
    val _sql: String = """
        |
        |        SELECT * FROM chats 
        |        WHERE (? = 'All' AND (receiverEmail = 'All' OR (receiverEmail LIKE 'GROUP:%' AND receiverEmail LIKE '%' || ? || '%'))) 
        |           OR (? != 'All' AND (
        |                (senderEmail = ? AND receiverEmail = ?) OR 
        |                (senderEmail = ? AND receiverEmail = ?)
        |              ))
        |        ORDER BY timestamp ASC
        |    
        """.trimMargin()
    // Every placeholder is filled by position, so u2 is bound four times and u1 three times. Trace
    // with u1 = "p" and u2 = "q": the slots get q, p, q, p, q, q, p. The first branch is false
    // because q is not 'All', and the second keeps rows where p sent to q or q sent to p.
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Trace for the broadcast mode with u1 = "p" and u2 = "All": slot 1 makes the first branch
        // true, and slot 2 turns the pattern into '%p%'. A receiver such as "GROUP:p,r" then
        // matches, as does any GROUP: receiver containing p. Slot 3 makes the second branch false.
        // LIKE treats % and _ inside u1 as wildcards, and SQLite's LIKE ignores ASCII case by
        // default.
        _stmt.bindText(_argIndex, u2)
        _argIndex = 2
        _stmt.bindText(_argIndex, u1)
        _argIndex = 3
        _stmt.bindText(_argIndex, u2)
        _argIndex = 4
        _stmt.bindText(_argIndex, u1)
        _argIndex = 5
        _stmt.bindText(_argIndex, u2)
        _argIndex = 6
        _stmt.bindText(_argIndex, u2)
        _argIndex = 7
        _stmt.bindText(_argIndex, u1)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderEmail: Int = getColumnIndexOrThrow(_stmt, "senderEmail")
        val _columnIndexOfReceiverEmail: Int = getColumnIndexOrThrow(_stmt, "receiverEmail")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfApprovals: Int = getColumnIndexOrThrow(_stmt, "approvals")
        val _columnIndexOfDisapprovals: Int = getColumnIndexOrThrow(_stmt, "disapprovals")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderEmail: String
          _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail)
          val _tmpReceiverEmail: String
          _tmpReceiverEmail = _stmt.getText(_columnIndexOfReceiverEmail)
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpApprovals: String
          _tmpApprovals = _stmt.getText(_columnIndexOfApprovals)
          val _tmpDisapprovals: String
          _tmpDisapprovals = _stmt.getText(_columnIndexOfDisapprovals)
          val _item: ChatMessageEntity = ChatMessageEntity(_tmpId,_tmpSenderEmail,_tmpReceiverEmail,_tmpMessageText,_tmpTimestamp,_tmpApprovals,_tmpDisapprovals)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Full history of text_messages, oldest first, watched through the text_messages table only.
   */
  public override fun getAllTextMessages(): Flow<List<TextMessageEntity>> {
    val _sql: String = "SELECT * FROM text_messages ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("text_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfSenderEmail: Int = getColumnIndexOrThrow(_stmt, "senderEmail")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfReceiverEmail: Int = getColumnIndexOrThrow(_stmt, "receiverEmail")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _result: MutableList<TextMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpSenderEmail: String
          _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpReceiverEmail: String?
          if (_stmt.isNull(_columnIndexOfReceiverEmail)) {
            _tmpReceiverEmail = null
          } else {
            _tmpReceiverEmail = _stmt.getText(_columnIndexOfReceiverEmail)
          }
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: Int
          // The integer is read as a long and narrowed. Only zero maps to false, so a stored 1, or
          // any other nonzero value, reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          val _tmpIsRead: Boolean
          _tmpIsRead = _tmp != 0
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          // Nine positional arguments in TextMessageEntity's parameter order. groupId comes before
          // receiverEmail here, as it does in the insert binding.
          val _item: TextMessageEntity =
              TextMessageEntity(_tmpMessageId,_tmpSenderEmail,_tmpGroupId,_tmpReceiverEmail,_tmpMessageText,_tmpTimestamp,_tmpIsRead,_tmpReplyToSender,_tmpReplyToText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A row with NULL in one of the two columns can still match through the other, because a
   * comparison with NULL is never true. A row that matches through both columns still appears
   * once.
   */
  public override fun getTextMessagesForGroup(groupId: String): Flow<List<TextMessageEntity>> {
    // A row belongs to the group when either column holds the group id.
    val _sql: String = "SELECT * FROM text_messages WHERE receiverEmail = ? OR groupId = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("text_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same id fills both slots: slot 1 is receiverEmail and slot 2 is groupId, in the
        // order the SQL names them.
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfSenderEmail: Int = getColumnIndexOrThrow(_stmt, "senderEmail")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfReceiverEmail: Int = getColumnIndexOrThrow(_stmt, "receiverEmail")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _result: MutableList<TextMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpSenderEmail: String
          _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpReceiverEmail: String?
          if (_stmt.isNull(_columnIndexOfReceiverEmail)) {
            _tmpReceiverEmail = null
          } else {
            _tmpReceiverEmail = _stmt.getText(_columnIndexOfReceiverEmail)
          }
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          val _tmpIsRead: Boolean
          _tmpIsRead = _tmp != 0
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _item: TextMessageEntity =
              TextMessageEntity(_tmpMessageId,_tmpSenderEmail,_tmpGroupId,_tmpReceiverEmail,_tmpMessageText,_tmpTimestamp,_tmpIsRead,_tmpReplyToSender,_tmpReplyToText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the direct exchange between two users in both directions. Unlike getChatsBetweenUsers
   * there is no 'All' mode, so passing "All" as u2 matches only rows whose receiverEmail is
   * literally All. Rows with a NULL receiverEmail never match.
   */
  public override fun getTextMessagesBetweenUsers(u1: String, u2: String):
      Flow<List<TextMessageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM text_messages 
        |        WHERE (senderEmail = ? AND receiverEmail = ?) 
        |           OR (senderEmail = ? AND receiverEmail = ?) 
        |        ORDER BY timestamp ASC
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("text_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Slots 1 and 2 take (u1, u2) for messages from u1 to u2, and slots 3 and 4 take (u2, u1)
        // for the other direction. Swapping u1 and u2 therefore returns the same rows.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, u1)
        _argIndex = 2
        _stmt.bindText(_argIndex, u2)
        _argIndex = 3
        _stmt.bindText(_argIndex, u2)
        _argIndex = 4
        _stmt.bindText(_argIndex, u1)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfSenderEmail: Int = getColumnIndexOrThrow(_stmt, "senderEmail")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfReceiverEmail: Int = getColumnIndexOrThrow(_stmt, "receiverEmail")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _result: MutableList<TextMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpSenderEmail: String
          _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpReceiverEmail: String?
          if (_stmt.isNull(_columnIndexOfReceiverEmail)) {
            _tmpReceiverEmail = null
          } else {
            _tmpReceiverEmail = _stmt.getText(_columnIndexOfReceiverEmail)
          }
          val _tmpMessageText: String
          _tmpMessageText = _stmt.getText(_columnIndexOfMessageText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          val _tmpIsRead: Boolean
          _tmpIsRead = _tmp != 0
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _item: TextMessageEntity =
              TextMessageEntity(_tmpMessageId,_tmpSenderEmail,_tmpGroupId,_tmpReceiverEmail,_tmpMessageText,_tmpTimestamp,_tmpIsRead,_tmpReplyToSender,_tmpReplyToText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction. An id with no matching row deletes nothing and raises no error.
   */
  public override suspend fun deleteChatById(id: String): Unit {
    val _sql: String = "DELETE FROM chats WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE, which returns no rows. After the commit, Room
        // notifies the flows watching chats, and they re-query.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as deleteChatById, keyed on messageId in text_messages. Flows over text_messages
   * re-query after the commit.
   */
  public override suspend fun deleteTextMessageById(id: String): Unit {
    val _sql: String = "DELETE FROM text_messages WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every message tied to the group in one statement and one transaction. Collectors
   * therefore see all of the group's rows disappear in a single emission, not one by one.
   */
  public override suspend fun deleteTextMessagesByGroupId(groupId: String): Unit {
    // As in the group query, either column holding the group id ties the row to the group.
    val _sql: String = "DELETE FROM text_messages WHERE groupId = ? OR receiverEmail = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Slot 1 is groupId and slot 2 is receiverEmail, the reverse of the group query's order.
        // Both slots take the same value, so the order makes no difference.
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Room asks for this list of type converters. It is empty because every column maps directly
     * to text, an integer or a boolean stored as an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
