/*
 * Wraps a flow of text-message lists for one direct chat and re-emits each list, in order, as
 * ChatMessageEntity items with the same id, sender, text and timestamp.
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity
import com.example.data.local.TextMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DirectMessageFlow(
    private val source: Flow<List<TextMessageEntity>>,
    private val receiver: String,
) : Flow<List<ChatMessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessageEntity>>) {
        // Each upstream list yields one mapped list, and a message whose receiverEmail is null
        // takes the receiver passed in.
        source.collect { list ->
            collector.emit(
                list.map { msg ->
                    ChatMessageEntity(
                        id = msg.messageId,
                        senderEmail = msg.senderEmail,
                        receiverEmail = msg.receiverEmail ?: receiver,
                        messageText = msg.messageText,
                        timestamp = msg.timestamp
                    )
                }
            )
        }
    }
}
