/*
 * Suspending extension that passes an incoming chat entity unchanged to handleIncomingChat.
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity

suspend fun MainViewModel.processIncomingChat(entity: ChatMessageEntity) {
    handleIncomingChat(entity)
}
