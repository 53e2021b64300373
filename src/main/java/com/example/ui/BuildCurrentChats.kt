/*
 * Turns polls and public text messages into one list of chat entries ordered by timestamp. Each
 * poll becomes an entry addressed to "All" that carries its topic and vote counts. Text messages
 * with no receiver become entries addressed to "All".
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity
import com.example.data.local.PollEntity
import com.example.data.local.TextMessageEntity

internal fun buildCurrentChats(
    polls: List<PollEntity>,
    textMessages: List<TextMessageEntity>
): List<ChatMessageEntity> {
    val pollMessages = polls.map { poll ->
        ChatMessageEntity(
            id = poll.pollId,
            senderEmail = poll.creatorEmail,
            receiverEmail = "All",
            messageText = poll.topic,
            timestamp = poll.timestamp,
            approvals = poll.approvals,
            disapprovals = poll.disapprovals
        )
    }
    // Public messages only: addressed to everyone, or without receiver and outside any group
    val textMsgs = textMessages.filter { it.receiverEmail == "All" || (it.receiverEmail == null && it.groupId == null) }.map { msg ->
        ChatMessageEntity(
            id = msg.messageId,
            senderEmail = msg.senderEmail,
            receiverEmail = msg.receiverEmail ?: "All",
            messageText = msg.messageText,
            timestamp = msg.timestamp
        )
    }
    // sortedBy is stable, so when a poll and a message share a timestamp, the poll stays first.
    return (pollMessages + textMsgs).sortedBy { it.timestamp }
}
