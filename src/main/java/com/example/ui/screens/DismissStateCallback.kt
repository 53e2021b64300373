/*
 * Swipe-to-dismiss confirmation callback: a swipe settling on the configured delete direction
 * deletes the notification, and every call returns false so the swipe box rejects the new value.
 */
package com.example.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import com.example.data.local.AppNotificationEntity
import com.example.ui.MainViewModel

class DismissStateCallback(
    private val deleteDirection: SwipeToDismissBoxValue,
    private val viewModel: MainViewModel,
    private val notification: AppNotificationEntity
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(dismissValue: SwipeToDismissBoxValue): Boolean {
        // Any other value, including the opposite direction, is ignored.
        if (dismissValue == deleteDirection) {
            viewModel.deleteNotification(notification)
        }
        return false // Snap back immediately
    }
}
