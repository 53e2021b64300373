/*
 * Supplies shared composable slots for notification screens: two delete icons and a spacer for
 * lazy list items. The icons differ only in their content description, so screen readers announce
 * a label in the matching language.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object NotificationScreenSlots {

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFEF4444).copy(alpha = 0.8f)
        )
    }

    /**
     * Same size and tint as deleteIcon; keep the two in step when changing either.
     */
    internal val deleteIconPersian: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "حذف اعلان",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFEF4444).copy(alpha = 0.8f)
        )
    }

    /**
     * The LazyItemScope receiver means it can only be invoked inside a lazy list item's content
     * block.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(16.dp)
        )
    }
}
