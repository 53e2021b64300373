/*
 * Persists UserEntity rows in the users table through one shared Room database; every lookup and
 * delete identifies a user by email. Two insert adapters share one binding helper and differ only
 * in conflict handling: insertUser replaces a clashing row, and insertUserIfAbsent leaves it in
 * place. getUserByEmail and getLocalUsersList are one-shot read-only queries, while getAllUsers is
 * a flow that re-runs after writes to users. deleteUsersByWorkspace removes a workspace's users in
 * one statement but never touches rows whose workspaceSyncCode is the literal 'CEO_ADMIN'.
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
 * Room DAO over the users table, keyed by email.
 */
public class UserDao_Impl(
  private val __db: RoomDatabase,
) : UserDao {
  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity> = object
      : EntityInsertAdapter<UserEntity>() {
    // On an email clash the stored row is deleted and this entity written in full, so every
    // column, role and isBlocked included, takes the new entity's value.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `users` (`email`,`displayName`,`profilePhotoUrl`,`isVerified`,`workspaceSyncCode`,`role`,`isBlocked`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UserEntity): Unit = __bindUserEntity(statement, entity)
  }

  private val __insertIgnoreAdapterOfUserEntity: EntityInsertAdapter<UserEntity> = object
      : EntityInsertAdapter<UserEntity>() {
    // On a clash the insert is skipped with no error, so an existing user keeps its stored role
    // and isBlocked even when this entity carries different ones.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `users` (`email`,`displayName`,`profilePhotoUrl`,`isVerified`,`workspaceSyncCode`,`role`,`isBlocked`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UserEntity): Unit = __bindUserEntity(statement, entity)
  }

  /** The seven columns, in the order both insert queries name them. */
  private fun __bindUserEntity(statement: SQLiteStatement, entity: UserEntity) {
    statement.bindText(1, entity.email)
    statement.bindText(2, entity.displayName)
    statement.bindText(3, entity.profilePhotoUrl)
    // SQLite has no Boolean type, so isVerified and isBlocked are written as 1 or 0.
    val _tmpIsVerified: Int = if (entity.isVerified) 1 else 0
    statement.bindLong(4, _tmpIsVerified.toLong())
    statement.bindText(5, entity.workspaceSyncCode)
    statement.bindText(6, entity.role)
    val _tmpIsBlocked: Int = if (entity.isBlocked) 1 else 0
    statement.bindLong(7, _tmpIsBlocked.toLong())
  }

  private val __deleteAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity> = object
      : EntityDeleteOrUpdateAdapter<UserEntity>() {
    // Only email is bound, so deleteUser removes the stored user with that email whatever the
    // passed entity's other fields hold.
    protected override fun createQuery(): String = "DELETE FROM `users` WHERE `email` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
      statement.bindText(1, entity.email)
    }
  }

  public override suspend fun getUserByEmail(email: String): UserEntity? {
    val _sql: String = "SELECT * FROM users WHERE email = ?"
    // Read-only and outside a transaction; it yields the row for this email, or null when none is
    // stored.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, email)
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePhotoUrl: String
          _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          val _tmpIsVerified: Boolean
          // Any nonzero stored value reads as true.
          _tmpIsVerified = _stmt.getLong(_columnIndexOfIsVerified).toInt() != 0
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpIsBlocked: Boolean
          _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
          _result = UserEntity(_tmpEmail,_tmpDisplayName,_tmpProfilePhotoUrl,_tmpIsVerified,_tmpWorkspaceSyncCode,_tmpRole,_tmpIsBlocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllUsers(): Flow<List<UserEntity>> {
    val _sql: String = "SELECT * FROM users"
    // Re-runs after writes to the users table and emits the whole table, in no set order.
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserEntity
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePhotoUrl: String
          _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          val _tmpIsVerified: Boolean
          _tmpIsVerified = _stmt.getLong(_columnIndexOfIsVerified).toInt() != 0
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpIsBlocked: Boolean
          _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
          _item = UserEntity(_tmpEmail,_tmpDisplayName,_tmpProfilePhotoUrl,_tmpIsVerified,_tmpWorkspaceSyncCode,_tmpRole,_tmpIsBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLocalUsersList(): List<UserEntity> {
    val _sql: String = "SELECT * FROM users"
    // Same query as getAllUsers, but run once and returned directly, for callers that need the
    // current rows without watching later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfWorkspaceSyncCode: Int = getColumnIndexOrThrow(_stmt, "workspaceSyncCode")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserEntity
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePhotoUrl: String
          _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          val _tmpIsVerified: Boolean
          _tmpIsVerified = _stmt.getLong(_columnIndexOfIsVerified).toInt() != 0
          val _tmpWorkspaceSyncCode: String
          _tmpWorkspaceSyncCode = _stmt.getText(_columnIndexOfWorkspaceSyncCode)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpIsBlocked: Boolean
          _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
          _item = UserEntity(_tmpEmail,_tmpDisplayName,_tmpProfilePhotoUrl,_tmpIsVerified,_tmpWorkspaceSyncCode,_tmpRole,_tmpIsBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction through the replacing adapter, so a second call with the same
   * email overwrites the first user's row.
   */
  public override suspend fun insertUser(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserEntity.insert(_connection, user)
  }

  /**
   * If a user with this email is already stored, the call changes nothing, even when displayName,
   * role or isBlocked differ.
   */
  public override suspend fun insertUserIfAbsent(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertIgnoreAdapterOfUserEntity.insert(_connection, user)
  }

  /**
   * The affected-row count from handle is dropped, so an email that is not stored passes silently.
   */
  public override suspend fun deleteUser(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfUserEntity.handle(_connection, user)
  }

  public override suspend fun deleteUsersByWorkspace(workspaceCode: String): Unit {
    // With workspaceCode 'CEO_ADMIN' the two conditions contradict each other and nothing is
    // deleted; with any other code the first condition always holds, so every user of that
    // workspace is removed.
    val _sql: String = "DELETE FROM users WHERE workspaceSyncCode != 'CEO_ADMIN' AND workspaceSyncCode = ?"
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
     * Empty because both Booleans are converted inline and all other columns are text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
