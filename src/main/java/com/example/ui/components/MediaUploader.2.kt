/*
 * Provides the attach-media icon as a composable lambda for slot parameters.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The tint reads MaterialTheme.colorScheme.primary only when the lambda runs, so it follows the
 * theme around the call site.
 */
private fun attachMediaIconContent(): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = "Attach Media",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
