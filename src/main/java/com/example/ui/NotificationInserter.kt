package com.example.ui

import com.example.data.local.AppNotificationEntity

suspend fun MainViewModel.insertNotificationIfNew(notification: AppNotificationEntity) {
    // Skip notifications the user has dismissed or that are already stored.
    val dismissKey = "${notification.title}|${notification.message}|${notification.timestamp}"
    // Example key "Hi|Ok|5" for title Hi, message Ok, timestamp 5; checked before any repository
    // lookup.
    if (dismissedNotificationKeys.contains(dismissKey)) return
    val exists = repository.existsNotification(notification.title, notification.message, notification.timestamp)
    if (!exists) {
        repository.insertNotification(notification)
    }
}
