/*
 * Maps AppNotificationEntity objects to and from rows of the notifications table through the one
 * Room database that every method shares. Writes use an insert adapter that replaces conflicting
 * rows and a delete adapter that matches on id alone, and each runs inside a write transaction
 * opened by performSuspending. getAllNotifications is an observed query that re-runs whenever the
 * notifications table changes, while existsNotification is a one-shot, read-only count. Each
 * statement prepared by hand is closed in a finally block, so a failed bind or read does not leave
 * it open.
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
 * Room DAO over the notifications table, whose id is assigned by SQLite.
 */
public class NotificationDao_Impl(
  private val __db: RoomDatabase,
) : NotificationDao {
  private val __insertAdapterOfAppNotificationEntity: EntityInsertAdapter<AppNotificationEntity> = object
      : EntityInsertAdapter<AppNotificationEntity>() {
    // nullif turns a bound id of 0 into NULL, so SQLite assigns a fresh key to the new row, while
    // any other id replaces the row already holding it: id 0 adds a row, and id 7 overwrites row
    // 7.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `notifications` (`id`,`title`,`message`,`timestamp`,`type`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AppNotificationEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.message)
      statement.bindLong(4, entity.timestamp)
      statement.bindText(5, entity.type)
    }
  }

  private val __deleteAdapterOfAppNotificationEntity: EntityDeleteOrUpdateAdapter<AppNotificationEntity> = object
      : EntityDeleteOrUpdateAdapter<AppNotificationEntity>() {
    // Only the id is bound, so deleteNotification removes the stored row even when the passed
    // entity's title, message or type differ from what is stored.
    protected override fun createQuery(): String = "DELETE FROM `notifications` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: AppNotificationEntity) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  public override fun getAllNotifications(): Flow<List<AppNotificationEntity>> {
    val _sql: String = "SELECT * FROM notifications ORDER BY timestamp DESC"
    // The table list makes the flow re-run this query after each write to notifications and emit a
    // fresh, newest-first list; rows with equal timestamps have no fixed order among them.
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<AppNotificationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppNotificationEntity
          val _tmpId: Int
          // The stored id is read as a 64-bit value and narrowed to the entity's Int id.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item = AppNotificationEntity(_tmpId,_tmpTitle,_tmpMessage,_tmpTimestamp,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The row id SQLite assigns is not returned, so a caller learns it only by reading the rows
   * back.
   */
  public override suspend fun insertNotification(notification: AppNotificationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppNotificationEntity.insert(_connection, notification)
  }

  /**
   * Returns the raw COUNT rather than a flag: two stored rows with the same title, message and
   * timestamp yield 2, so callers must test for a value above zero, not for 1.
   */
  public override suspend fun existsNotification(title: String, message: String, timestamp: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM notifications WHERE title = ? AND message = ? AND timestamp = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, message)
        _argIndex = 3
        _stmt.bindLong(_argIndex, timestamp)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllNotifications(): Unit {
    val _sql: String = "DELETE FROM notifications"
    // Removes every row in one write transaction, after which getAllNotifications emits an empty
    // list.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteNotification(notification: AppNotificationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfAppNotificationEntity.handle(_connection, notification)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
