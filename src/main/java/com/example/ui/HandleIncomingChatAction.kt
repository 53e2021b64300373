/*
 * Hands an incoming chat message to the view model's own handling.
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity

internal suspend fun handleIncomingChatAction(viewModel: MainViewModel, chat: ChatMessageEntity) {
    viewModel.handleIncomingChat(chat)
}
