/*
 * Wraps one notification and the view model in a no-argument function that deletes that
 * notification when called.
 */
package com.example.ui.screens

import com.example.data.local.AppNotificationEntity
import com.example.ui.MainViewModel

// Borra la notificación
class ConfirmDeleteNotificationAction(
    private val viewModel: MainViewModel,
    private val notification: AppNotificationEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteNotification(notification)
    }
}
