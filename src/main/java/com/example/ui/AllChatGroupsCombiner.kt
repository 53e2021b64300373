/*
 * Lists the chat groups the given user is a member of, each carrying its members' emails; a null
 * user yields an empty list.
 */
package com.example.ui

import com.example.data.local.ChatGroupEntity
import com.example.data.local.GroupMemberEntity
import com.example.data.local.UserEntity

fun MainViewModel.allChatGroups(
    groups: List<ChatGroupEntity>,
    members: List<GroupMemberEntity>,
    user: UserEntity?
): List<ChatGroupModel> {
    if (user == null) return emptyList()
    // Collects group ids from the user's own membership rows; the set drops duplicates.
    val myGroupIds = members.filter { it.userEmail == user.email }.map { it.groupId }.toSet()
    return groups.filter { myGroupIds.contains(it.groupId) }
        .map { group ->
            ChatGroupModel(
                id = group.groupId,
                topic = group.groupName,
                creatorEmail = group.creatorEmail,
                members = members.filter { it.groupId == group.groupId }.map { it.userEmail },
                timestamp = group.createdAt
            )
        }
}
