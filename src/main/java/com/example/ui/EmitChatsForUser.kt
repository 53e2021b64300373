package com.example.ui

import com.example.data.local.ChatMessageEntity
import com.example.data.local.UserEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/**
 * Resolves the chat-list [Flow] for a logged-in user. When [user] is null a flow holding a
 * single empty list is emitted; otherwise the active chat receiver is mapped through
 * [ChatsFlatMapTransform] via [transformLatest].
 */
suspend fun MainViewModel.emitChatsForUser(collector: FlowCollector<List<ChatMessageEntity>>, user: UserEntity?) {
    val flow: Flow<List<ChatMessageEntity>> = if (user == null) {
        flowOf(emptyList())
    } else {
        // A new active receiver cancels the chat flow built for the previous one.
        _activeChatReceiver.transformLatest { ChatsFlatMapTransform(this@emitChatsForUser, user)(this, it) }
    }
    collector.emitAll(flow)
}
