/*
 * Deletes the task with the given id through the view model's repository.
 */
package com.example.ui

internal suspend fun deleteTaskAction(viewModel: MainViewModel, deletedTaskId: String) {
    viewModel.repository.deleteTaskById(deletedTaskId)
}
