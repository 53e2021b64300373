/*
 * Records the task id and calls ensureUserExists for the creator and assigned emails before
 * inserting the task.
 */
package com.example.ui

import com.example.data.local.TaskEntity

suspend fun MainViewModel.syncTask(task: TaskEntity, fetchedTaskIds: MutableSet<String>) {
    fetchedTaskIds.add(task.id)
    ensureUserExists(task.creatorEmail)
    ensureUserExists(task.assignedEmail)
    repository.insertTask(task)
}
