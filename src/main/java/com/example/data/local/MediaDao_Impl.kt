/*
 * Persists MediaEntity rows in media_files, which has eleven columns: ten text and timestamp as an
 * integer. Inserts replace on an id conflict and deletes match only on id, and both go through
 * adapters that bind fields by position. getAllMedia is a Flow that re-queries newest first
 * whenever media_files changes, while getLocalMediaList reads the same rows once with no ordering.
 * likes and comments are stored and read back as plain strings, and nothing here parses them.
 * deleteMediaByWorkspace clears one workspace's media in a single statement run inside a
 * transaction.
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
 * Room DAO over the media_files table, keyed by id.
 */
public class MediaDao_Impl(
  private val __db: RoomDatabase,
) : MediaDao {
  /**
   * An existing id is overwritten, so a changed copy of a row replaces all eleven stored columns
   * at once, not only the field that changed.
   */
  private val __insertAdapterOfMediaEntity: EntityInsertAdapter<MediaEntity> = object
      : EntityInsertAdapter<MediaEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `media_files` (`id`,`url`,`type`,`title`,`uploaderEmail`,`timestamp`,`workspaceSyncCode`,`likes`,`comments`,`clientTag`,`associatedTaskId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Bind positions 1 to 11 follow the column order in the query. timestamp at position 6 is the
    // only integer.
    protected override fun bind(statement: SQLiteStatement, entity: MediaEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.url)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.uploaderEmail)
      statement.bindLong(6, entity.timestamp)
      statement.bindText(7, entity.workspaceSyncCode)
      // likes and comments are written as plain text; their inner format is set by whoever builds
      // the entity.
      statement.bindText(8, entity.likes)
      statement.bindText(9, entity.comments)
      statement.bindText(10, entity.clientTag)
      statement.bindText(11, entity.associatedTaskId)
    }
  }

  /**
   * Matches on id alone, so even an outdated copy of the entity deletes the current row with that
   * id.
   */
  private val __deleteAdapterOfMediaEntity: EntityDeleteOrUpdateAdapter<MediaEntity> = object
      : EntityDeleteOrUpdateAdapter<MediaEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `media_files` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: MediaEntity) {
      statement.bindText(1, entity.id)
    }
  }

  /**
   * Returns the newest item first by timestamp. Equal timestamps come back in no fixed order.
   */
  public override fun getAllMedia(): Flow<List<MediaEntity>> {
    val _sql: String = "SELECT * FROM media_files ORDER BY timestamp DESC"
    // Re-emits the whole list after any write to media_files, for example a like saved through
    // insertMedia.
    return createFlow(__db, false, arrayOf("media_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * does not fix their positions. A missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUploaderEmail: Int = getColumnIndexOrThrow(_stmt, "uploaderEmail")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfClientTag: Int = getColumnIndexOrThrow(_stmt, "clientTag")
        val _columnIndexOfAssociatedTaskId: Int = getColumnIndexOrThrow(_stmt, "associatedTaskId")
        val _result: MutableList<MediaEntity> = mutableListOf()
        // Builds one MediaEntity per row, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: MediaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUploaderEmail: String
          _tmpUploaderEmail = _stmt.getText(_columnIndexOfUploaderEmail)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpLikes: String
          _tmpLikes = _stmt.getText(_columnIndexOfLikes)
          val _tmpComments: String
          _tmpComments = _stmt.getText(_columnIndexOfComments)
          val _tmpClientTag: String
          _tmpClientTag = _stmt.getText(_columnIndexOfClientTag)
          val _tmpAssociatedTaskId: String
          _tmpAssociatedTaskId = _stmt.getText(_columnIndexOfAssociatedTaskId)
          // Arguments are passed by position, so they must line up with the parameter order of
          // MediaEntity's constructor.
          _item = MediaEntity(_tmpId,_tmpUrl,_tmpType,_tmpTitle,_tmpUploaderEmail,_tmpTimestamp,_tmpWorkspaceSyncCode,_tmpLikes,_tmpComments,_tmpClientTag,_tmpAssociatedTaskId)
          _result.add(_item)
        }
        _result
      } finally {
        // finally releases the statement even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * A one-off snapshot with no ORDER BY, read-only and outside a transaction.
   */
  public override suspend fun getLocalMediaList(): List<MediaEntity> {
    val _sql: String = "SELECT * FROM media_files"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUploaderEmail: Int = getColumnIndexOrThrow(_stmt, "uploaderEmail")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfLikes: Int = getColumnIndexOrThrow(_stmt, "likes")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfClientTag: Int = getColumnIndexOrThrow(_stmt, "clientTag")
        val _columnIndexOfAssociatedTaskId: Int = getColumnIndexOrThrow(_stmt, "associatedTaskId")
        val _result: MutableList<MediaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUploaderEmail: String
          _tmpUploaderEmail = _stmt.getText(_columnIndexOfUploaderEmail)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpLikes: String
          _tmpLikes = _stmt.getText(_columnIndexOfLikes)
          val _tmpComments: String
          _tmpComments = _stmt.getText(_columnIndexOfComments)
          val _tmpClientTag: String
          _tmpClientTag = _stmt.getText(_columnIndexOfClientTag)
          val _tmpAssociatedTaskId: String
          _tmpAssociatedTaskId = _stmt.getText(_columnIndexOfAssociatedTaskId)
          _item = MediaEntity(_tmpId,_tmpUrl,_tmpType,_tmpTitle,_tmpUploaderEmail,_tmpTimestamp,_tmpWorkspaceSyncCode,_tmpLikes,_tmpComments,_tmpClientTag,_tmpAssociatedTaskId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a transaction, so the replace either completes or leaves the old row in place.
   */
  public override suspend fun insertMedia(media: MediaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaEntity.insert(_connection, media)
  }

  /**
   * Deleting an id that is not stored changes nothing.
   */
  public override suspend fun deleteMedia(media: MediaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMediaEntity.handle(_connection, media)
  }

  /**
   * Removes every media row of one workspace in one statement, and other workspaces are untouched.
   */
  public override suspend fun deleteMediaByWorkspace(workspaceCode: String): Unit {
    val _sql: String = "DELETE FROM media_files WHERE workspaceSyncCode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceCode)
        // One step executes the DELETE, which returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empty because every column is text or a Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
