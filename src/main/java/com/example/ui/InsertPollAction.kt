/*
 * Stores a new poll through the view model's repository.
 */
package com.example.ui

import com.example.data.local.PollEntity

internal suspend fun insertPollAction(viewModel: MainViewModel, poll: PollEntity) {
    viewModel.repository.insertPoll(poll)
}
