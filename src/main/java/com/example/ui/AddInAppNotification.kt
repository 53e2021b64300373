/*
 * Saves a notification record through the repository, then shows a system notification with the
 * same title and message.
 */
package com.example.ui

import com.example.data.local.AppNotificationEntity

internal suspend fun MainViewModel.addInAppNotification(title: String, message: String, type: String) {
    val notification = AppNotificationEntity(
        title = title,
        message = message,
        type = type
    )
    repository.insertNotification(notification)
    sendSystemNotification(title, message)
}
