/*
 * Shows a sync error unless silent is true; a silent error is dropped.
 */
package com.example.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.reportSyncError(errorMsg: String, silent: Boolean) {
    if (!silent) {
        // The Main dispatcher runs showSyncError on the main thread, whatever thread reports the
        // error.
        viewModelScope.launch(Dispatchers.Main) {
            showSyncError(errorMsg)
        }
    }
}
