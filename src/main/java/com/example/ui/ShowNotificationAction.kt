/*
 * Stores a notification at most once and raises a system alert only for new ones.
 */
package com.example.ui

import com.example.data.local.AppNotificationEntity

internal suspend fun showNotificationAction(notification: AppNotificationEntity, viewModel: MainViewModel) {
    // The lookup below only matches if dismissed keys use this exact title|message|timestamp
    // format.
    val key = "${notification.title}|${notification.message}|${notification.timestamp}"
    if (key in viewModel.dismissedNotificationKeys) return
    // Skips notifications already stored with the same three fields.
    if (viewModel.repository.existsNotification(notification.title, notification.message, notification.timestamp)) return
    viewModel.repository.insertNotification(notification)
    // Notifications timestamped before viewModelStartTime are stored without a system alert.
    if (notification.timestamp >= viewModel.viewModelStartTime) {
        viewModel.sendSystemNotification(notification.title, notification.message)
    }
}
