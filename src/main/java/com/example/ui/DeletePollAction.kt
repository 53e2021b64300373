/*
 * Deletes the poll with the given id through the view model's repository.
 */
package com.example.ui

internal suspend fun deletePollAction(viewModel: MainViewModel, deletedPollId: String) {
    viewModel.repository.deletePollById(deletedPollId)
}
