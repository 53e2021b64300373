/*
 * Renders the body of one notification card: a header row with a type badge, the title, a time
 * label and a close button, followed by the message text. Each call reads appLanguage.value, which
 * is a Compose State, so the card recomposes when the language changes. When the value is exactly
 * "FA", the header's two groups are built in mirrored order, the column aligns children to End and
 * the message aligns right. The close button is the only action. It calls
 * viewModel.deleteNotification with the card's notification.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.AppNotificationEntity
import com.example.ui.MainViewModel

/**
 * All displayed strings come in already prepared: the translated title and message, plus a
 * preformatted time. The class keeps no mutable state of its own, so what it draws depends only on
 * these constructor values and the current appLanguage.value.
 */
class NotificationCardContent(
    private val appLanguage: State<String>,
    private val translatedMsg: String,
    private val notification: AppNotificationEntity,
    private val translatedTitle: String,
    private val timeStr: String?,
    private val viewModel: MainViewModel
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called with a ColumnScope receiver,
     * such as inside a Column's content block. It builds a fresh inner Column and does not use any
     * ColumnScope members itself.
     */
    @Composable
    fun ColumnScope.Content() {
        // The 14.dp padding applies on all four sides inside the full width. The
        // horizontalAlignment choice only affects children narrower than the column, such as the
        // header's inner rows. The header row and the message both fill the width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (appLanguage.value == "FA") Alignment.End else Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The comparison is an exact, case-sensitive string match, so values such as "fa"
                // take the else branch. Both branches build the same widgets in opposite order
                // inside a SpaceBetween row, which pushes the first group to the left edge and the
                // second to the right.
                if (appLanguage.value == "FA") {
                    // FA: action button and time first
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The key is the pair (viewModel, notification). The same lambda instance
                        // is reused across recompositions until either key changes. A new lambda
                        // then captures the new notification, so a click always deletes the
                        // notification currently shown.
                        val onClickAction: () -> Unit = remember(viewModel, notification) {
                            { viewModel.deleteNotification(notification) }
                        }
                        // The 32.dp button holds a 16.dp close icon, so the tappable area is
                        // larger than the glyph. With contentDescription null, the icon carries no
                        // spoken label of its own.
                        IconButton(
                            onClick = onClickAction,
                            modifier = androidx.compose.ui.Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                modifier = androidx.compose.ui.Modifier.size(16.dp)
                            )
                        }
                        Spacer(androidx.compose.ui.Modifier.width(8.dp))
                        // The !! operator requires timeStr to be non-null whenever this card is
                        // composed. A null value throws a NullPointerException during composition.
                        // The same requirement holds in the other branch.
                        Text(
                            text = timeStr!!,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            fontSize = 10.sp
                        )
                    }
                    
                    // Title, then type icon
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        Text(
                            text = translatedTitle,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = androidx.compose.ui.Modifier.padding(end = 6.dp)
                        )
                        // The badge is a 24.dp circle whose background is the type's color at
                        // alpha 0.15, with the icon below drawn in the same color at full alpha.
                        // For example, type "CHAT" gives Color(0xFFF59E0B) at 0.15 behind and full
                        // strength in front. Any type outside the five listed falls back to theme
                        // colors.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(
                                    when (notification.type) {
                                        "TASK" -> Color(0xFF3B82F6).copy(alpha = 0.15f)
                                        "CHAT" -> Color(0xFFF59E0B).copy(alpha = 0.15f)
                                        "ADMIN" -> Color(0xFF8B5CF6).copy(alpha = 0.15f)
                                        "SHARE" -> Color(0xFF10B981).copy(alpha = 0.15f)
                                        "ALERT" -> Color(0xFFEF4444).copy(alpha = 0.15f)
                                        else -> MaterialTheme.colorScheme.surfaceVariant
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // This tint mapping must list the same types as the background mapping
                            // above. A type added to only one of them would show a themed icon on
                            // a colored circle, or the reverse.
                            Icon(
                                imageVector = Icons.Default.Notifications,
                                contentDescription = null,
                                modifier = androidx.compose.ui.Modifier.size(14.dp),
                                tint = when (notification.type) {
                                    "TASK" -> Color(0xFF3B82F6)
                                    "CHAT" -> Color(0xFFF59E0B)
                                    "ADMIN" -> Color(0xFF8B5CF6)
                                    "SHARE" -> Color(0xFF10B981)
                                    "ALERT" -> Color(0xFFEF4444)
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }
                } else {
                    // Type icon and title first
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // This copies the badge from the "FA" branch, with identical type keys,
                        // colors and sizes. Any change to the badge or its type mapping has to be
                        // repeated in both branches to keep the two layouts consistent.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(
                                    when (notification.type) {
                                        "TASK" -> Color(0xFF3B82F6).copy(alpha = 0.15f)
                                        "CHAT" -> Color(0xFFF59E0B).copy(alpha = 0.15f)
                                        "ADMIN" -> Color(0xFF8B5CF6).copy(alpha = 0.15f)
                                        "SHARE" -> Color(0xFF10B981).copy(alpha = 0.15f)
                                        "ALERT" -> Color(0xFFEF4444).copy(alpha = 0.15f)
                                        else -> MaterialTheme.colorScheme.surfaceVariant
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Notifications,
                                contentDescription = null,
                                modifier = androidx.compose.ui.Modifier.size(14.dp),
                                tint = when (notification.type) {
                                    "TASK" -> Color(0xFF3B82F6)
                                    "CHAT" -> Color(0xFFF59E0B)
                                    "ADMIN" -> Color(0xFF8B5CF6)
                                    "SHARE" -> Color(0xFF10B981)
                                    "ALERT" -> Color(0xFFEF4444)
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                        // The 6.dp gap sits at the title's start here, next to the badge placed
                        // before it. In the "FA" branch the gap sits at the end, because there the
                        // badge follows the title.
                        Text(
                            text = translatedTitle,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = androidx.compose.ui.Modifier.padding(start = 6.dp)
                        )
                    }
                    
                    // Time, then action button
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        Text(
                            text = timeStr!!,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            fontSize = 10.sp
                        )
                        Spacer(androidx.compose.ui.Modifier.width(8.dp))
                        // This is a separate remember call site from the one in the "FA" branch.
                        // Switching language therefore creates a new lambda with the same behavior
                        // rather than reusing the cached one.
                        val onClickAction: () -> Unit = remember(viewModel, notification) {
                            { viewModel.deleteNotification(notification) }
                        }
                        IconButton(
                            onClick = onClickAction,
                            modifier = androidx.compose.ui.Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                modifier = androidx.compose.ui.Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }

            // The spacer separates the header from the message. The message below uses
            // TextAlign.Right and Left, which are fixed sides. The column's Alignment.Start and
            // End, by contrast, follow the layout direction.
            Spacer(androidx.compose.ui.Modifier.height(6.dp))

            // Content text
            Text(
                text = translatedMsg,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = if (appLanguage.value == "FA") TextAlign.Right else TextAlign.Left,
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
            )
        }
    }
}
