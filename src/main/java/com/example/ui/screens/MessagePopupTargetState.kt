/*
 * Bundles a message with its window bounds (which may be null), whether it is the user's own, the
 * sender's name and a preformatted time.
 */
package com.example.ui.screens

import androidx.compose.ui.geometry.Rect
import com.example.data.local.TextMessageEntity

data class MessagePopupTargetState(
    val message: TextMessageEntity,
    val boundsInWindow: Rect?,
    val isOwnMessage: Boolean,
    val senderName: String,
    val formattedTime: String
)
