/*
 * Picks the message stream that matches the selected chat key and forwards every list it produces
 * into the given collector, so each branch yields List<ChatMessageEntity>.
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity
import com.example.data.local.UserEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class ChatsFlatMapTransform(
    private val viewModel: MainViewModel,
    private val user: UserEntity
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<ChatMessageEntity>>,
        selected: String
    ) {
        // "All" merges polls and text messages, "GROUP_" ids select a group chat, anything else a direct chat
        val messagesFlow = if (selected == "All") {
            // combine emits only after both sources have emitted once, then recomputes with the
            // latest pair whenever either changes.
            combine(
                viewModel.repository.allPolls,
                viewModel.repository.allTextMessages,
                ::buildCurrentChats
            )
        } else if (selected.startsWith("GROUP_")) {
            // The selected group id doubles as the fallback receiver.
            GroupMessageFlow(
                source = viewModel.repository.getTextMessagesForGroup(selected),
                receiver = selected
            )
        } else {
            DirectMessageFlow(
                source = viewModel.repository.getTextMessagesBetweenUsers(user.email, selected),
                receiver = selected
            )
        }
        // emitAll suspends until the chosen flow completes.
        collector.emitAll(messagesFlow)
    }
}
