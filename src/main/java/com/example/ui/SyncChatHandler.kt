/*
 * Launches processIncomingChat in viewModelScope, so this returns before the chat is processed.
 */
package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.local.ChatMessageEntity
import kotlinx.coroutines.launch

fun MainViewModel.onChatSynced(chat: ChatMessageEntity) {
    viewModelScope.launch {
        processIncomingChat(chat)
    }
}
