package com.example.ui

import android.app.Application
import android.widget.Toast

/**
 * Shows a sync error toast.
 *
 * Uses a 5-second deduplication window to prevent toast spam
 * when sync operations fail repeatedly in rapid succession, while allowing
 * distinct error messages to trigger their own toasts immediately.
 */
fun MainViewModel.syncResultToastBlock(errorMsg: String) {
    val now = System.currentTimeMillis()
    // A repeat of the same message within 5000 ms is dropped: same error at 0 and 3000 ms shows
    // one toast.
    if (now - lastSyncErrorTime > 5000 || lastSyncErrorMsg != errorMsg) {
        lastSyncErrorTime = now
        lastSyncErrorMsg = errorMsg
        Toast.makeText(getApplication<Application>(), errorMsg, Toast.LENGTH_LONG).show()
    }
}
