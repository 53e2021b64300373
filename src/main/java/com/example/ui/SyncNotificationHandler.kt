/*
 * Launches insertNotificationIfNew in viewModelScope, so the dismissed-key and stored-duplicate
 * checks run after this returns.
 */
package com.example.ui

import androidx.lifecycle.viewModelScope
import com.example.data.local.AppNotificationEntity
import kotlinx.coroutines.launch

fun MainViewModel.onNotificationSynced(notification: AppNotificationEntity) {
    viewModelScope.launch {
        insertNotificationIfNew(notification)
    }
}
