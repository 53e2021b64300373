/*
 * Resets and opens the create-group dialog whenever the collected flow emits. It shows the dialog,
 * clears the topic and error text, and reseeds the member selection.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.local.UserEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenCreateGroupCollector(
    private val selectedEmails: SnapshotStateList<String>,
    private val showCreateGroupDialog: MutableState<Boolean>,
    private val groupTopicInput: MutableState<String>,
    private val groupInputError: MutableState<String>,
    private val currentUser: State<UserEntity?>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        showCreateGroupDialog.value = true
        groupTopicInput.value = ""
        groupInputError.value = ""
        // Clearing before adding leaves the current user's email as the only preselected member;
        // if there is no user or no email, the selection stays empty.
        selectedEmails.clear()
        currentUser.value?.email?.let { selectedEmails.add(it) }
    }
}
