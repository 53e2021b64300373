/*
 * Wraps the Business icon in a composable lambda. Its null description marks it decorative, so
 * screen readers skip it.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private fun businessIconContent(): @Composable () -> Unit = {
    Icon(Icons.Default.Business, contentDescription = null)
}
