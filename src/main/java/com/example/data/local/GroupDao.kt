/*
 * Room DAO for groups and their member rows. Live Flows list groups, all members, or one group's
 * members. Suspend calls insert with replace, look up, and delete. Group and member deletes are
 * separate queries, and deleteGroupById touches only chat_groups.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /**
     * The newest group comes first, by createdAt.
     */
    @Query("SELECT * FROM chat_groups ORDER BY createdAt DESC")
    fun getAllGroups(): Flow<List<ChatGroupEntity>>

    @Query("SELECT * FROM group_members")
    fun getAllGroupMembers(): Flow<List<GroupMemberEntity>>

    /**
     * Inserting a group whose groupId already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: ChatGroupEntity)

    @Query("SELECT * FROM chat_groups WHERE groupId = :id LIMIT 1")
    suspend fun getGroupById(id: String): ChatGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMember(member: GroupMemberEntity)

    /**
     * Removes every member row of the group but leaves the group row in place.
     */
    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    suspend fun deleteMembersByGroupId(groupId: String)

    @Query("DELETE FROM chat_groups WHERE groupId = :id")
    suspend fun deleteGroupById(id: String)

    /**
     * Both conditions must match, so only one user's membership in that group is removed.
     */
    @Query("DELETE FROM group_members WHERE groupId = :groupId AND userEmail = :userEmail")
    suspend fun removeMember(groupId: String, userEmail: String)

    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    fun getMembersForGroup(groupId: String): Flow<List<GroupMemberEntity>>

    /**
     * A one-shot read of just the email column. It returns an empty list for a group with no
     * members.
     */
    @Query("SELECT userEmail FROM group_members WHERE groupId = :groupId")
    suspend fun getGroupMemberEmails(groupId: String): List<String>
}
