/*
 * Wraps a flow of text-message lists for one group and re-emits each list as ChatMessageEntity
 * items, storing the group id in receiverEmail.
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity
import com.example.data.local.TextMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupMessageFlow(
    private val source: Flow<List<TextMessageEntity>>,
    private val receiver: String
) : Flow<List<ChatMessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessageEntity>>) {
        // A message with a null groupId takes receiver instead, so the group is still identified.
        source.collect { list ->
            collector.emit(
                list.map { msg ->
                    ChatMessageEntity(
                        id = msg.messageId,
                        senderEmail = msg.senderEmail,
                        receiverEmail = msg.groupId ?: receiver,
                        messageText = msg.messageText,
                        timestamp = msg.timestamp
                    )
                }
            )
        }
    }
}
