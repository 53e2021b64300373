package com.example.ui

import com.example.data.local.TextMessageEntity
import com.example.util.CloudSyncManager
import com.example.util.pushTextMessage

/**
 * Stores a text message in the local repository. Group messages are only accepted
 * when the sender is a member of the target group; other messages must target an
 * address containing "@" or "All". The stored message is then pushed to the cloud via
 * [CloudSyncManager.pushTextMessage].
 */
suspend fun MainViewModel.deliverGroupMessage(
    receiver: String,
    sender: String,
    messageText: String,
    replyToSender: String?,
    replyToText: String?
) {
    if (receiver.startsWith("GROUP_")) {
        val group = allChatGroups.value.find { it.id == receiver }
        // Unknown group or non-member sender: the message is dropped silently, with nothing stored
        // or pushed.
        if (group == null || !group.members.contains(sender)) {
            return
        }
    } else if (!receiver.contains("@") && receiver != "All") {
        return
    }

    val isGroup = receiver.startsWith("GROUP_")
    // Exactly one of groupId and receiverEmail is set, depending on the GROUP_ prefix.
    val msg = TextMessageEntity(
        senderEmail = sender,
        groupId = if (isGroup) receiver else null,
        receiverEmail = if (!isGroup) receiver else null,
        messageText = messageText.trim(),
        replyToSender = replyToSender,
        replyToText = replyToText
    )
    // Stored locally before the cloud push.
    repository.insertTextMessage(msg)
    CloudSyncManager.pushTextMessage(msg)
}
