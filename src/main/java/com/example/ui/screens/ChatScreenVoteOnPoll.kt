/*
 * Casts the current user's agree or disagree vote on one captured poll through the view model.
 */
package com.example.ui.screens

import androidx.compose.runtime.State
import com.example.data.local.PollEntity
import com.example.data.local.UserEntity
import com.example.ui.MainViewModel
import com.example.ui.voteOnPoll

internal class ChatScreenVoteOnPoll(
    private val currentUser: State<UserEntity?>,
    private val viewModel: MainViewModel,
    private val poll: PollEntity,
) : (Boolean) -> Unit {
    override fun invoke(isAgree: Boolean) {
        // If there is no current user or the email is null, the vote is dropped without any call.
        currentUser.value?.email?.let { voterEmail ->
            viewModel.voteOnPoll(poll, isAgree, voterEmail)
        }
    }
}
