/*
 * Calls ensureUserExists for creator and assigned emails, then inserts the task.
 */
package com.example.ui

import com.example.data.local.TaskEntity

suspend fun MainViewModel.insertTaskWithUsers(task: TaskEntity) {
    ensureUserExists(task.creatorEmail)
    ensureUserExists(task.assignedEmail)
    repository.insertTask(task)
}
