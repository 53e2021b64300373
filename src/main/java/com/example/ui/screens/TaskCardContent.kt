/*
 * Renders one task as a card row: a status-colored bar, the title, the description, and a metadata
 * line with the assignee, an optional client badge and a status badge, plus an icon button
 * overlaid in the top-start corner. TaskCardContent takes the task, the permission flag and
 * several Compose State holders in its constructor. Content reads those holders during
 * composition, so the card recomposes when the language, user list, client list or current user
 * changes. The value "FA" in appLanguage mirrors the layout: the bar moves to the end, text aligns
 * right, and the labels use the FA strings. The button's click handler and icon come from
 * TaskDeleteAction and TaskDeleteIcon, which share taskIdToDelete with the caller.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.example.data.local.ClientEntity
import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.ui.MainViewModel
import com.example.util.DisplayNames

/**
 * Holds everything the card needs as constructor state. Content is declared as a ColumnScope
 * extension, so callers must invoke it inside a Column or another ColumnScope receiver.
 */
class TaskCardContent(
    private val task: TaskEntity,
    private val isUserAdmin: Boolean,
    private val viewModel: MainViewModel,
    private val appLanguage: State<String>,
    private val statusColor: Color,
    private val allUsers: State<List<UserEntity>>,
    private val allClients: State<List<ClientEntity>>,
    private val currentUser: State<UserEntity?>,
    private val taskIdToDelete: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        val isCreator = currentUser.value?.email?.equals(task.creatorEmail, ignoreCase = true) == true
        // Admins can edit any task, and others only the tasks they created. This flag decides
        // whether TaskDeleteAction deletes and how TaskDeleteIcon is tinted.
        val canEdit = isUserAdmin || isCreator

        // The outer Box lets the IconButton declared after the Row be drawn on top of it, aligned
        // to the top-start corner.
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // In non-FA layout, the 28dp spacer comes before the bar. In FA layout, the
                // Column's 28dp start padding takes its place. Either way, 28dp at the start edge
                // stays clear for the overlaid 32dp button.
                if (appLanguage.value != "FA") {
                    Spacer(Modifier.width(28.dp))
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height(36.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(statusColor)
                    )
                }

                // weight(1f) gives the text column all the width the bar and spacer leave. This is
                // what pushes the FA bar to the far end.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = if (appLanguage.value == "FA") 28.dp else 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = if (appLanguage.value == "FA") Alignment.End else Alignment.Start
                ) {
                    // No maxLines is set, so a long title wraps onto as many lines as it needs.
                    // The same holds for the description below.
                    Text(
                        text = task.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = if (appLanguage.value == "FA") TextAlign.Right else TextAlign.Left
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = task.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        textAlign = if (appLanguage.value == "FA") TextAlign.Right else TextAlign.Left
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = if (appLanguage.value == "FA") Arrangement.End else Arrangement.Start
                    ) {
                        // Only the label prefix depends on the language. The name comes from
                        // DisplayNames.of, called with the assigned email and the current user
                        // list.
                        val assignedText = if (appLanguage.value == "FA") {
                            "مسئول: ${DisplayNames.of(task.assignedEmail, allUsers.value)}"
                        } else {
                            "Assigned: ${DisplayNames.of(task.assignedEmail, allUsers.value)}"
                        }
                        Text(
                            text = assignedText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(end = 8.dp)
                        )

                        // Client link label
                        if (task.clientTag.isNotEmpty()) {
                            // When several clients share the same code, the first one in the list
                            // wins. When none match, clientName falls back to the raw tag, so the
                            // badge still shows something, for example "Client: C-17".
                            val linkedClient = allClients.value.firstOrNull { it.clientCode == task.clientTag }
                            val clientName = linkedClient?.clientName ?: task.clientTag
                            Box(
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xFF4F46E5).copy(alpha = 0.12f))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Person,
                                        contentDescription = null,
                                        tint = Color(0xFF4F46E5),
                                        modifier = Modifier.size(10.dp)
                                    )
                                    Text(
                                        text = if (appLanguage.value == "FA") "مشتری: $clientName" else "Client: $clientName",
                                        color = Color(0xFF4F46E5),
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        // Human-readable status badge ("In Review" / "In Progress" etc.)
                        val statusLabel: String = when (task.status) {
                            "REVIEW" -> if (appLanguage.value == "FA") "نیازمند بررسی" else "In Review"
                            "IN_PROGRESS" -> if (appLanguage.value == "FA") "در حال انجام" else "In Progress"
                            "DONE" -> if (appLanguage.value == "FA") "تولید شده" else "Completed"
                            "TODO" -> if (appLanguage.value == "FA") "عدم شروع" else "To Do"
                            else -> task.status
                        }
                        // Background and text colors use their own when blocks but the same keys
                        // as the label. Any status outside the four known values shows its raw
                        // string on the theme's surfaceVariant. For example, "BLOCKED" renders as
                        // "BLOCKED".
                        val statusBgColor: Color = when (task.status) {
                            "REVIEW" -> Color(0xFFF59E0B).copy(alpha = 0.15f)
                            "IN_PROGRESS" -> Color(0xFF3B82F6).copy(alpha = 0.15f)
                            "DONE" -> Color(0xFF10B981).copy(alpha = 0.15f)
                            "TODO" -> MaterialTheme.colorScheme.surfaceVariant
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                        val statusTextColor: Color = when (task.status) {
                            "REVIEW" -> Color(0xFFF59E0B)
                            "IN_PROGRESS" -> Color(0xFF3B82F6)
                            "DONE" -> Color(0xFF10B981)
                            "TODO" -> MaterialTheme.colorScheme.onSurfaceVariant
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        // The badge clips before it paints the background, so the tint follows the
                        // rounded corners. Inner padding keeps the label off the edges.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(statusBgColor)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = statusLabel,
                                color = statusTextColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // In FA layout the status bar is emitted after the weighted column, so it sits at
                // the end of the row. There is no extra spacer, because the column's start padding
                // already reserves the button space.
                if (appLanguage.value == "FA") {
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height(36.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(statusColor)
                    )
                }
            }

            // The handler is rebuilt only when one of the keys changes. appLanguage is keyed by
            // its State object, not its current value, so a language switch alone does not create
            // a new handler. taskIdToDelete is passed in but is not a key.
            val taskDeleteAction = remember(canEdit, task, viewModel, appLanguage) {
                TaskDeleteAction(canEdit, task, viewModel, taskIdToDelete, appLanguage)
            }
            // Fixing the size at 32dp with 4dp padding keeps the button within the top-start area
            // that the 28dp spacer or padding leaves free.
            IconButton(
                onClick = taskDeleteAction,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .size(32.dp)
            ) {
                // TaskDeleteIcon is constructed with the same canEdit and language as the action.
                // The trailing call invokes it right away, inside the button's content slot.
                TaskDeleteIcon(canEdit, appLanguage)()
            }
        }
    }
}
