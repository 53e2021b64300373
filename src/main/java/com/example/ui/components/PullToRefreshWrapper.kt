/*
 * Supplies a BoxScope content lambda that emits no UI.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

private fun pullToRefreshContent(): @Composable BoxScope.() -> Unit = {
    // Intentionally empty
}

/**
 * Pull-to-refresh around [content], with no indicator of its own (the caller shows progress).
 * A pull calls [onRefresh] and reports onRefreshingStateChange(true); once [isRefreshing] later
 * goes false, onRefreshingStateChange(false) follows. Refreshes not started by a pull report
 * nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefreshWrapper(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onRefreshingStateChange: (Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    var pulled by remember { mutableStateOf(false) }
    LaunchedEffect(isRefreshing) {
        if (!isRefreshing && pulled) {
            pulled = false
            onRefreshingStateChange(false)
        }
    }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            pulled = true
            onRefreshingStateChange(true)
            onRefresh()
        },
        indicator = pullToRefreshContent()
    ) {
        content()
    }
}
