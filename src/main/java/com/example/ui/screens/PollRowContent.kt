/*
 * Renders one poll as a PollItemCard within a row, taking the user, language and admin flag from
 * state and building the vote and delete callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.data.local.PollEntity
import com.example.data.local.UserEntity
import com.example.ui.MainViewModel

internal class PollRowContent(
    private val poll: PollEntity,
    private val currentUser: State<UserEntity?>,
    private val viewModel: MainViewModel,
    private val appLanguage: State<String>,
    private val isAdminModeUnlocked: State<Boolean>,
    private val pollToDelete: MutableState<PollEntity?>
) {
    @Composable
    fun RowScope.Content() {
        // Reading each State's value here makes this composable recompose when the user, language
        // or admin mode changes.
        val currentUserEmail = currentUser.value?.email ?: ""
        val language = appLanguage.value
        val adminModeUnlocked = isAdminModeUnlocked.value
        PollItemCard(
            poll = poll,
            currentUserEmail = currentUserEmail,
            language = language,
            isAdmin = adminModeUnlocked,
            onVote = remember(currentUser, viewModel, poll) {
                // Keyed on user state, view model and poll, so recompositions reuse the same
                // callback.
                ChatScreenVoteOnPoll(currentUser, viewModel, poll)
            },
            onDelete = remember(poll) {
                // Delete only marks the poll in pollToDelete.
                ChatScreenDeletePollRequest(poll, pollToDelete)
            }
        )
    }
}
