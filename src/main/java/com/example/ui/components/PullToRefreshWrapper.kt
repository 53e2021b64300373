/*
 * Supplies a BoxScope content lambda that emits no UI.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

private fun pullToRefreshContent(): @Composable BoxScope.() -> Unit = {
    // Intentionally empty
}
