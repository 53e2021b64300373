/*
 * Each Unit emitted by the collected flow sets showAddTaskDialog to true, and nothing here resets
 * it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAddTaskDialogCollector(
    private val showAddTaskDialog: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        showAddTaskDialog.value = true
    }
}
