/*
 * Stores and reads TaskEntity rows in the tasks table through one shared Room database. Writes go
 * through an INSERT OR REPLACE adapter, an UPDATE OR ABORT adapter keyed on id, and two bulk
 * deletes, each inside a write transaction opened by performSuspending. Reads split the table on
 * assignedEmail: getSharedTasks takes rows equal to the literal 'CLOUD_SHARED', getLocalTasksList
 * takes every other value, and getAllTasks returns both. The two flow queries re-run after any
 * write to tasks, while getLocalTasksList is a single read-only snapshot. Every row is mapped
 * field by field in the TaskEntity constructor's order, with the shared Boolean stored as 1 or 0.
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
 * Room DAO over the tasks table, keyed by id.
 */
public class TaskDao_Impl(
  private val __db: RoomDatabase,
) : TaskDao {
  private val __insertAdapterOfTaskEntity: EntityInsertAdapter<TaskEntity> = object
      : EntityInsertAdapter<TaskEntity>() {
    // With REPLACE, inserting a task whose id is already stored drops that row and writes this one
    // in its place instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `tasks` (`id`,`title`,`description`,`status`,`jalaliDate`,`creatorEmail`,`assignedEmail`,`shared`,`timestamp`,`workspaceSyncCode`,`clientTag`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Positions 1 to 11 must follow the column list in createQuery; shared at 8 and timestamp at 9
    // are the only numeric bindings.
    protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.description)
      statement.bindText(4, entity.status)
      statement.bindText(5, entity.jalaliDate)
      statement.bindText(6, entity.creatorEmail)
      statement.bindText(7, entity.assignedEmail)
      // SQLite has no Boolean type, so shared is written as 1 for true and 0 for false.
      val _tmpShared: Int = if (entity.shared) 1 else 0
      statement.bindLong(8, _tmpShared.toLong())
      statement.bindLong(9, entity.timestamp)
      statement.bindText(10, entity.workspaceSyncCode)
      statement.bindText(11, entity.clientTag)
    }
  }

  private val __updateAdapterOfTaskEntity: EntityDeleteOrUpdateAdapter<TaskEntity> = object
      : EntityDeleteOrUpdateAdapter<TaskEntity>() {
    // The id column is set to itself, because both position 1 and the WHERE position 12 take
    // entity.id; an id with no stored row updates nothing and raises no error.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `tasks` SET `id` = ?,`title` = ?,`description` = ?,`status` = ?,`jalaliDate` = ?,`creatorEmail` = ?,`assignedEmail` = ?,`shared` = ?,`timestamp` = ?,`workspaceSyncCode` = ?,`clientTag` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.description)
      statement.bindText(4, entity.status)
      statement.bindText(5, entity.jalaliDate)
      statement.bindText(6, entity.creatorEmail)
      statement.bindText(7, entity.assignedEmail)
      val _tmpShared: Int = if (entity.shared) 1 else 0
      statement.bindLong(8, _tmpShared.toLong())
      statement.bindLong(9, entity.timestamp)
      statement.bindText(10, entity.workspaceSyncCode)
      statement.bindText(11, entity.clientTag)
      // This twelfth binding fills the WHERE clause and so selects the row to update.
      statement.bindText(12, entity.id)
    }
  }

  public override fun getSharedTasks(): Flow<List<TaskEntity>> {
    // Filters only on assignedEmail, not on the shared column, so a row with shared true but a
    // different assignedEmail is left out of this list.
    val _sql: String = "SELECT * FROM tasks WHERE assignedEmail = 'CLOUD_SHARED' ORDER BY timestamp DESC"
    // Re-runs after any write to tasks and emits the matching rows newest first by timestamp.
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Index lookups run once per query run, before the row loop, and throw if the table lacks
        // a column the entity needs instead of building entities with missing fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfJalaliDate: Int = getColumnIndexOrThrow(_stmt, "jalaliDate")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfAssignedEmail: Int = getColumnIndexOrThrow(_stmt, "assignedEmail")
        val _columnIndexOfShared: Int = getColumnIndexOrThrow(_stmt, "shared")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfClientTag: Int = getColumnIndexOrThrow(_stmt, "clientTag")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpJalaliDate: String
          _tmpJalaliDate = _stmt.getText(_columnIndexOfJalaliDate)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpAssignedEmail: String
          _tmpAssignedEmail = _stmt.getText(_columnIndexOfAssignedEmail)
          val _tmpShared: Boolean
          // Any nonzero stored value reads as true, so 1 and 2 both become true and only 0 becomes
          // false.
          _tmpShared = _stmt.getLong(_columnIndexOfShared).toInt() != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpClientTag: String
          _tmpClientTag = _stmt.getText(_columnIndexOfClientTag)
          // Arguments follow the constructor's positional order; swapping two String fields here
          // would still compile and would mix their values up.
          _item = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpStatus,_tmpJalaliDate,_tmpCreatorEmail,_tmpAssignedEmail,_tmpShared,_tmpTimestamp,_tmpWorkspaceSyncCode,_tmpClientTag)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllTasks(): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks ORDER BY timestamp DESC"
    // Same mapping as getSharedTasks without the filter, so it emits every task, newest first.
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfJalaliDate: Int = getColumnIndexOrThrow(_stmt, "jalaliDate")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfAssignedEmail: Int = getColumnIndexOrThrow(_stmt, "assignedEmail")
        val _columnIndexOfShared: Int = getColumnIndexOrThrow(_stmt, "shared")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfClientTag: Int = getColumnIndexOrThrow(_stmt, "clientTag")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpJalaliDate: String
          _tmpJalaliDate = _stmt.getText(_columnIndexOfJalaliDate)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpAssignedEmail: String
          _tmpAssignedEmail = _stmt.getText(_columnIndexOfAssignedEmail)
          val _tmpShared: Boolean
          _tmpShared = _stmt.getLong(_columnIndexOfShared).toInt() != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpClientTag: String
          _tmpClientTag = _stmt.getText(_columnIndexOfClientTag)
          _item = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpStatus,_tmpJalaliDate,_tmpCreatorEmail,_tmpAssignedEmail,_tmpShared,_tmpTimestamp,_tmpWorkspaceSyncCode,_tmpClientTag)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLocalTasksList(): List<TaskEntity> {
    // Unlike the flows, this runs once as a read-only query and returns rows in no fixed order; a
    // row whose assignedEmail equals 'CLOUD_SHARED' appears in getSharedTasks, and a row with any
    // other value appears here.
    val _sql: String = "SELECT * FROM tasks WHERE assignedEmail != 'CLOUD_SHARED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfJalaliDate: Int = getColumnIndexOrThrow(_stmt, "jalaliDate")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfAssignedEmail: Int = getColumnIndexOrThrow(_stmt, "assignedEmail")
        val _columnIndexOfShared: Int = getColumnIndexOrThrow(_stmt, "shared")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfClientTag: Int = getColumnIndexOrThrow(_stmt, "clientTag")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpJalaliDate: String
          _tmpJalaliDate = _stmt.getText(_columnIndexOfJalaliDate)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpAssignedEmail: String
          _tmpAssignedEmail = _stmt.getText(_columnIndexOfAssignedEmail)
          val _tmpShared: Boolean
          _tmpShared = _stmt.getLong(_columnIndexOfShared).toInt() != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpClientTag: String
          _tmpClientTag = _stmt.getText(_columnIndexOfClientTag)
          _item = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpStatus,_tmpJalaliDate,_tmpCreatorEmail,_tmpAssignedEmail,_tmpShared,_tmpTimestamp,_tmpWorkspaceSyncCode,_tmpClientTag)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row id SQLite reports for the insert, which is separate from the text id that keys
   * the task.
   */
  public override suspend fun insertTask(task: TaskEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskEntity.insertAndReturnId(_connection, task)
  }

  /**
   * The count of updated rows that handle reports is discarded, so this call gives no sign of
   * whether any task matched the id.
   */
  public override suspend fun updateTask(task: TaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTaskEntity.handle(_connection, task)
  }

  public override suspend fun deleteTaskById(id: String): Unit {
    // Deleting an id that is not stored changes nothing and does not fail.
    val _sql: String = "DELETE FROM tasks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTasksByWorkspace(workspaceCode: String): Unit {
    // Removes every task whose workspaceSyncCode equals workspaceCode, whatever its assignedEmail,
    // so the workspace's shared and local tasks go together and both flows then emit the shorter
    // lists.
    val _sql: String = "DELETE FROM tasks WHERE workspaceSyncCode = ?"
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

  public companion object {
    /**
     * Empty because shared is converted inline and every other column binds as text or a long, so
     * no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
