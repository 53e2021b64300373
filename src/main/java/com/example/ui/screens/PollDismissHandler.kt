package com.example.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState

import com.example.data.local.PollEntity

internal class PollDismissHandler(
    private val deleteDirection: SwipeToDismissBoxValue,
    private val poll: PollEntity,
    private val pollToDelete: MutableState<PollEntity?>
) {
    // Never confirms the dismiss; a swipe in the delete direction only marks the poll for deletion.
    operator fun invoke(value: SwipeToDismissBoxValue): Boolean {
        if (value == deleteDirection) {
            pollToDelete.value = poll
        }
        // Returning false rejects the dismiss, so the row springs back instead of leaving the
        // list.
        return false
    }
}
