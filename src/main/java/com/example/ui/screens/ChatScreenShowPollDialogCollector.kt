/*
 * A flow collector that opens the create-poll dialog on every emission by setting the dialog's
 * visibility flag to true.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenShowPollDialogCollector(
    private val showCreatePollDialog: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        showCreatePollDialog.value = true
    }
}
