/*
 * Saves the group row first, then one member row for each distinct email with the creator as
 * ADMIN. It then pushes the group and members to the cloud and posts a notice in the app language.
 */
package com.example.ui

import com.example.data.local.ChatGroupEntity
import com.example.data.local.GroupMemberEntity
import com.example.util.CloudSyncManager
import com.example.util.pushGroup
import java.util.UUID

/**
 * Creates a local private group chat and syncs it to the cloud.
 */
suspend fun MainViewModel.createPrivateGroupChat(topicText: String, sender: String, allowedEmails: List<String>) {
    // The first 8 UUID characters come before its first dash, so the suffix is 8 hex digits.
    val groupId = "GROUP_${UUID.randomUUID().toString().substring(0, 8)}"
    val group = ChatGroupEntity(groupId, topicText.trim(), sender)
    repository.insertGroup(group)
    
    // The set drops duplicate emails, and adding the sender makes the creator a member even if
    // omitted.
    val allMembers = allowedEmails.toMutableSet()
    allMembers.add(sender)
    
    allMembers.forEach { email ->
        repository.insertMember(GroupMemberEntity(groupId, email, role = if (email == sender) "ADMIN" else "MEMBER"))
    }
    
    // Push to cloud
    CloudSyncManager.pushGroup(group, allMembers.toList())
    
    addInAppNotification(
        title = if (appLanguage.value == "FA") "گروه خصوصی جدید" else "Group Created",
        message = if (appLanguage.value == "FA") "یک گفتگوی محدود و خصوصی جدید ایجاد شد: ${topicText.take(20)}..." else "Group '${topicText.take(15)}' created.",
        type = "CHAT"
    )
}
