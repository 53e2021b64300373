/*
 * A no-argument callable that hands its stored notification to the view model's delete method each
 * time it is invoked.
 */
package com.example.ui.screens

import com.example.data.local.AppNotificationEntity
import com.example.ui.MainViewModel

// Borra la notificación
class DeleteNotificationAction(
    private val viewModel: MainViewModel,
    private val notification: AppNotificationEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteNotification(notification)
    }
}
