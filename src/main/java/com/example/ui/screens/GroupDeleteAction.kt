/*
 * Marks the bound group as pending deletion by writing it into the shared state when invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.ui.ChatGroupModel

internal class GroupDeleteAction(
    private val group: ChatGroupModel,
    private val groupToDelete: MutableState<ChatGroupModel?>
) {
    operator fun invoke() {
        groupToDelete.value = group
    }
}
