/*
 * Handles a tap on a task's delete control. When the user may delete, it stores the task's id in
 * shared state; otherwise it asks the view model to show an access-denied message in the current
 * language.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.local.TaskEntity
import com.example.ui.MainViewModel

internal class TaskDeleteAction(
    private val canDeleteTask: Boolean,
    private val task: TaskEntity,
    private val viewModel: MainViewModel,
    private val taskIdToDelete: MutableState<String?>,
    private val appLanguage: State<String>
) : () -> Unit {
    override fun invoke() {
                                                                // Nothing is deleted here: a permitted tap only sets
                                                                // taskIdToDelete. canDeleteTask is fixed when this
                                                                // object is built, so a permission change needs a
                                                                // new instance.
                                                                if (canDeleteTask) {
                                                                    taskIdToDelete.value = task.id
                                                                } else {
                                                                    viewModel.showAccessDenied(
                                                                        if (appLanguage.value == "FA") "حذف تسک فقط توسط مدیریت/سرپرستی انجام می‌گیرد."
                                                                        else "Deleting tasks is restricted to Admin/Supervisor."
                                                                    )
                                                                }
    }
}
