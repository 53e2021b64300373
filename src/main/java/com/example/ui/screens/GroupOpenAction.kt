/*
 * Invoking makes the bound group the active chat by passing its id to the view model.
 */
package com.example.ui.screens

import com.example.ui.ChatGroupModel
import com.example.ui.MainViewModel

internal class GroupOpenAction(
    private val viewModel: MainViewModel,
    private val group: ChatGroupModel
) {
    operator fun invoke() {
        viewModel.setActiveGroupChatId(group.id)
    }
}
