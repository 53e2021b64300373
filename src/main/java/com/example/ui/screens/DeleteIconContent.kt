/*
 * Draws the small delete icon for a task row as a composable function object. It is tinted red
 * when deletion is allowed and faded gray otherwise, and its accessibility label follows the app
 * language.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Both flags are fixed at construction, but appLanguage is read during composition, so a language
 * change recomposes the icon with the other label.
 */
internal class TaskDeleteIcon(
    private val canDeleteTask: Boolean,
    private val appLanguage: State<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                                                                // The disabled tint is LightGray at 70% alpha, and
                                                                // the enabled red matches the start colour of the
                                                                // swipe delete panel.
                                                                Icon(
                                                                    imageVector = Icons.Default.Delete,
                                                                    contentDescription = if (appLanguage.value == "FA") "حذف کار" else "Delete Task",
                                                                    modifier = Modifier.size(16.dp),
                                                                    tint = if (canDeleteTask) Color(
                                                                        0xFFEF4444
                                                                    ) else Color.LightGray.copy(
                                                                        alpha = 0.7f
                                                                    )
                                                                )
    }
}
