/*
 * A callable that marks one captured poll as pending deletion by storing it in the shared
 * pollToDelete state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.local.PollEntity

internal class ChatScreenDeletePollRequest(
    private val poll: PollEntity,
    private val pollToDelete: MutableState<PollEntity?>,
) : () -> Unit {
    override fun invoke() {
        pollToDelete.value = poll
    }
}
