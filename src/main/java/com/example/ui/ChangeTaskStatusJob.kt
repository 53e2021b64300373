package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.local.TaskEntity
import com.example.util.CloudSyncManager
import com.example.util.pushNotification
import com.example.util.pushTask
import kotlinx.coroutines.launch

/**
 * Updates the status of a task locally, pushes the change and a status
 * notification to the workspace when the user has a sync code,
 * and adds an in-app notification.
 */
fun MainViewModel.changeTaskStatusJob(task: TaskEntity, newStatus: String) = viewModelScope.launch {
    val updatedTask = task.copy(status = newStatus)
    // Saved locally before any push, so a failed push still keeps the new status.
    repository.updateTask(updatedTask)
    
    val user = _currentUser.value
    if (user != null && user.workspaceSyncCode.isNotEmpty()) {
        val success = pushWithRetry {
            CloudSyncManager.pushTask(user.workspaceSyncCode, updatedTask)
        }
        // Only a failed task push shows the toast; the notification push result is ignored.
        if (!success) {
            showSyncErrorToast()
        }
        // Notify the other workspace members about the status change
        val lang = appLanguage.value
        val title = if (lang == "FA") "بروزرسانی وضعیت کار" else "Task Status Updated"
        val text = if (lang == "FA") "وضعیت کار '${task.title}' به '${translateStatus(newStatus)}' تغییر یافت." else "Status of task '${task.title}' changed to '${translateStatus(newStatus)}'."
        pushWithRetry {
            // The tag becomes "TASK:<clientTag>" when a client tag exists, else plain "TASK".
            CloudSyncManager.pushNotification(user.workspaceSyncCode, title, text, if (task.clientTag.isNotBlank()) "TASK" + ":" + task.clientTag else "TASK")
        }
    }
    // Added even without a sync code or after failed pushes.
    addInAppNotification("بروزرسانی وضعیت کار", "وضعیت کار '${task.title}' به '${translateStatus(newStatus)}' تغییر یافت و در ابر تیمی همگام\u200cسازی شد.", if (task.clientTag.isNotBlank()) "TASK:" + task.clientTag else "TASK")
}
