/*
 * Deletes the chat with the given id through the view model's repository.
 */
package com.example.ui

internal suspend fun deleteChatAction(viewModel: MainViewModel, deletedChatId: String) {
    viewModel.repository.deleteChatById(deletedChatId)
}
