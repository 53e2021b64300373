/*
 * Dismisses one notification by adding a key built from its content to the view model's set,
 * passing that key to DismissedNotifications.remember, and then deleting the notification from the
 * repository.
 */
package com.example.ui

import com.example.data.local.AppNotificationEntity
import com.example.util.DismissedNotifications

internal class DeleteNotificationAction(
    private val viewModel: MainViewModel,
    private val notification: AppNotificationEntity
) {
    suspend operator fun invoke() {
        // keyOf gets only the title, message and timestamp, so no row id goes into the key.
        val key = DismissedNotifications.keyOf(
            notification.title,
            notification.message,
            notification.timestamp
        )
        viewModel.dismissedNotificationKeys.add(key)
        DismissedNotifications.remember(viewModel.getApplication(), listOf(key))
        viewModel.repository.deleteNotification(notification)
    }
}
