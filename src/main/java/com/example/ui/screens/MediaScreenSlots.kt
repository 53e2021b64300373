/*
 * Holds ready-made composable lambdas for media screens to pass into slot parameters, each drawing
 * one icon or nothing. Because they are vals in an object, each lambda is built once and shared by
 * every caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object MediaScreenSlots {

    /**
     * Fixed 20 dp size and a hard-coded tint at 85% alpha, so this icon keeps the same colour
     * whatever theme is active.
     */
    internal val deleteMediaIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete Media",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFEF4444).copy(alpha = 0.85f)
        )
    }

    /**
     * Tinted from the theme's error colour, so unlike deleteMediaIcon it follows the active colour
     * scheme.
     */
    internal val cancelUploadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cancel Upload",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // Empty content slot.
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * Passes a bare Modifier, so the icon takes Icon's default size rather than the 20 dp used
     * above.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
        )
    }
}
