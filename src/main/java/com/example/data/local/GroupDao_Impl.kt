/*
 * Stores chat groups and their members in two tables that both have a groupId column but are
 * written and deleted separately. Group and member inserts go through adapters that replace on key
 * conflict, so saving an existing group or membership again overwrites it. Three reads return
 * Flows that re-query when their table changes, while getGroupById and getGroupMemberEmails read
 * once. Deleting a group touches only chat_groups, so removing a group together with its members
 * takes both deleteGroupById and deleteMembersByGroupId.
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
 * Room DAO over the chat_groups and group_members tables. A member row is keyed by groupId and
 * userEmail together.
 */
public class GroupDao_Impl(
  private val __db: RoomDatabase,
) : GroupDao {
  /**
   * Because it replaces on conflict, reusing an existing groupId lets insertGroup rename that
   * group or reset its other fields.
   */
  private val __insertAdapterOfChatGroupEntity: EntityInsertAdapter<ChatGroupEntity> = object
      : EntityInsertAdapter<ChatGroupEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `chat_groups` (`groupId`,`groupName`,`creatorEmail`,`createdAt`) VALUES (?,?,?,?)"

    // Positions 1 to 4 must stay in step with the column list in the query above.
    protected override fun bind(statement: SQLiteStatement, entity: ChatGroupEntity) {
      statement.bindText(1, entity.groupId)
      statement.bindText(2, entity.groupName)
      statement.bindText(3, entity.creatorEmail)
      // createdAt is a Long written as an SQLite integer, and getAllGroups sorts on it.
      statement.bindLong(4, entity.createdAt)
    }
  }

  /**
   * The key is the groupId and userEmail pair, so re-inserting a member overwrites its joinedAt
   * and role. The same email in two groups keeps two separate rows.
   */
  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity> = object
      : EntityInsertAdapter<GroupMemberEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `group_members` (`groupId`,`userEmail`,`joinedAt`,`role`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
      statement.bindText(1, entity.groupId)
      statement.bindText(2, entity.userEmail)
      statement.bindLong(3, entity.joinedAt)
      statement.bindText(4, entity.role)
    }
  }

  /**
   * Returns the newest group first by createdAt. Groups with equal createdAt come back in no fixed
   * order.
   */
  public override fun getAllGroups(): Flow<List<ChatGroupEntity>> {
    val _sql: String = "SELECT * FROM chat_groups ORDER BY createdAt DESC"
    // Only chat_groups is watched, so member changes do not re-emit this list.
    return createFlow(__db, false, arrayOf("chat_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ChatGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatGroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ChatGroupEntity(_tmpGroupId,_tmpGroupName,_tmpCreatorEmail,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so rows come back in whatever order SQLite returns.
   */
  public override fun getAllGroupMembers(): Flow<List<GroupMemberEntity>> {
    val _sql: String = "SELECT * FROM group_members"
    // Re-queries after any write to group_members, for any group.
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpUserEmail: String
          _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          _item = GroupMemberEntity(_tmpGroupId,_tmpUserEmail,_tmpJoinedAt,_tmpRole)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Saves only the group row. Members are added one at a time through insertMember.
   */
  public override suspend fun insertGroup(group: ChatGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatGroupEntity.insert(_connection, group)
  }

  /**
   * Returns null when no group has this id; LIMIT 1 reads at most one row.
   */
  public override suspend fun getGroupById(id: String): ChatGroupEntity? {
    val _sql: String = "SELECT * FROM chat_groups WHERE groupId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfCreatorEmail: Int = getColumnIndexOrThrow(_stmt, "creatorEmail")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ChatGroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpCreatorEmail: String
          _tmpCreatorEmail = _stmt.getText(_columnIndexOfCreatorEmail)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ChatGroupEntity(_tmpGroupId,_tmpGroupName,_tmpCreatorEmail,_tmpCreatedAt)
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
   * The single insert runs inside a transaction, so it either lands whole or not at all.
   */
  public override suspend fun insertMember(member: GroupMemberEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, member)
  }

  /**
   * Clears all memberships of one group, but the group row itself stays.
   */
  public override suspend fun deleteMembersByGroupId(groupId: String): Unit {
    val _sql: String = "DELETE FROM group_members WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only from chat_groups. The group_members rows for this id remain until
   * deleteMembersByGroupId runs.
   */
  public override suspend fun deleteGroupById(id: String): Unit {
    val _sql: String = "DELETE FROM chat_groups WHERE groupId = ?"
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

  /**
   * Both key parts are bound, so only that one membership is removed. Other members of the group,
   * and the same email in other groups, stay.
   */
  public override suspend fun removeMember(groupId: String, userEmail: String): Unit {
    val _sql: String = "DELETE FROM group_members WHERE groupId = ? AND userEmail = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // Parameter 2 is the second ? in the SQL, which is userEmail.
        _argIndex = 2
        _stmt.bindText(_argIndex, userEmail)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The groupId is bound inside the query block, so every re-run filters on the same group. The
   * flow still re-runs after a write to any group's members, not only this one's.
   */
  public override fun getMembersForGroup(groupId: String): Flow<List<GroupMemberEntity>> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ?"
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserEmail: Int = getColumnIndexOrThrow(_stmt, "userEmail")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpUserEmail: String
          _tmpUserEmail = _stmt.getText(_columnIndexOfUserEmail)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          _item = GroupMemberEntity(_tmpGroupId,_tmpUserEmail,_tmpJoinedAt,_tmpRole)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An unknown group gives an empty list rather than null.
   */
  public override suspend fun getGroupMemberEmails(groupId: String): List<String> {
    val _sql: String = "SELECT userEmail FROM group_members WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, and result columns, unlike parameters, are numbered
          // from 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because the text and Long columns map directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
