/*
 * Renders one member row inside an admin panel card, showing the avatar, name, role badge, an
 * optional blocked tag, the email and the action controls. Which controls appear depends on
 * isSelf, canManageThisMember and canManageRoles. Role change and delete only put this member into
 * state holders the caller supplies; blocking is the one action that calls the view model
 * directly. When the language is "FA", the same pieces are laid out in reverse order by hand.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.UserEntity
import com.example.ui.MainViewModel
import com.example.ui.components.UserAvatar

/**
 * All inputs are fixed for one card. appLanguage is held as State, so reading its value inside
 * invoke makes this content recompose when the language changes.
 */
internal class AdminPanelCardContent(
    private val isSelf: Boolean,
    private val canManageThisMember: Boolean,
    private val canManageRoles: Boolean,
    private val member: UserEntity,
    private val viewModel: MainViewModel,
    private val appLanguage: State<String>,
    private val roleLabel: String,
    private val roleColor: Color,
    private val memberToChangeRole: MutableState<UserEntity?>,
    private val memberToDelete: MutableState<UserEntity?>
) {
    // Content of a member card; cardScope is the enclosing Card's column scope
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // SpaceBetween pushes the identity block and the controls to opposite edges of the card,
        // with 14.dp of padding all round.
        Row(modifier = Modifier.fillMaxWidth()
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Left-to-right layout for every language except Persian
            if (appLanguage.value != "FA") {
                // Weight 1 lets the controls be measured at their own width first, and this block
                // takes whatever width is left, so a long name cannot push the buttons out of the
                // card.
                Row(modifier = Modifier.weight(1.0f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(member, size = 42.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text(text = member.displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.width(6.dp))
                            // The role label is kept to a single line and cut off with an ellipsis
                            // rather than wrapping, so the badge never makes the header row
                            // taller.
                            Text(text = roleLabel, color = roleColor, fontSize = 9.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                            if (member.isBlocked) {
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(text = if (appLanguage.value == "FA") "مسدود" else "Blocked", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                            }
                        }
                        Text(
                            text = member.email, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                        )
                    }
                }
                // There are three exclusive outcomes: your own row gets a "You" badge, a member
                // you cannot manage gets a shield, and anyone else gets the controls. For example,
                // with isSelf true and canManageThisMember true, the badge still wins, so no one
                // can block or delete themselves from this row.
                if (isSelf || !canManageThisMember) {
                    if (isSelf) {
                        Surface(
                            shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primaryContainer, content = {
                                Text(text = "You", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), fontSize = 10.sp)
                            }
                        )
                    } else {
                        // The shield is purely a marker with no click handler, tinted with the
                        // same amber as the blocked tag but made partly transparent.
                        Icon(imageVector = Icons.Default.Shield, contentDescription = "Super admin", tint = Color(0xFFF59E0B).copy(alpha = 0.7f))
                    }
                } else {
                    // The role button needs both canManageThisMember and canManageRoles, while
                    // block and delete need only the first.
                    if (canManageRoles) {
                        // Keying remember on member keeps the same lambda across recompositions
                        // until the member changes. Clicking only records which member's role
                        // should change.
                        IconButton(onClick = remember(member) { { memberToChangeRole.value = member } }, content = {
                            Icon(imageVector = Icons.Default.ManageAccounts, contentDescription = null)
                        })
                    }
                    // The icon shows the action a click will take: a blocked member gets LockOpen
                    // to unblock, and anyone else gets Block.
                    IconButton(onClick = remember(viewModel, member) { { viewModel.toggleUserBlocked(member) } }, content = {
                        Icon(imageVector = if (member.isBlocked) Icons.Default.LockOpen else Icons.Default.Block, contentDescription = null)
                    })
                    // Nothing is deleted here; the member is only stored in memberToDelete for
                    // whoever observes that state.
                    IconButton(onClick = remember(member) { { memberToDelete.value = member } }, content = {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = null)
                    })
                }
            } else {
                // Mirrored layout for Persian
                if (isSelf || !canManageThisMember) {
                    // In the Persian layout the controls come first, so they sit at the left edge
                    // of the Row, and the identity block follows at the right.
                    if (isSelf) {
                        Surface(
                            shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primaryContainer, content = {
                                Text(text = "شما", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), fontSize = 10.sp)
                            }
                        )
                    } else {
                        Icon(imageVector = Icons.Default.Shield, contentDescription = "سوپرادمین", tint = Color(0xFFF59E0B).copy(alpha = 0.7f))
                    }
                } else {
                    if (canManageRoles) {
                        IconButton(onClick = remember(member) { { memberToChangeRole.value = member } }, content = {
                            Icon(imageVector = Icons.Default.ManageAccounts, contentDescription = null)
                        })
                    }
                    IconButton(onClick = remember(viewModel, member) { { viewModel.toggleUserBlocked(member) } }, content = {
                        Icon(imageVector = if (member.isBlocked) Icons.Default.LockOpen else Icons.Default.Block, contentDescription = null)
                    })
                    IconButton(onClick = remember(member) { { memberToDelete.value = member } }, content = {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = null)
                    })
                }
                // End arrangement and End alignment pack the name, the tags and the email against
                // the avatar on the far side.
                Row(modifier = Modifier.weight(1.0f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // The 12.dp end padding does the job of the Spacer that separates text and
                    // avatar in the other layout.
                    Column(modifier = Modifier.padding(end = 12.dp), horizontalAlignment = Alignment.End) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // Here the blocked tag, the role and the name come in reverse order,
                            // so the name sits closest to the avatar. In this branch the blocked
                            // tag always reads "مسدود".
                            if (member.isBlocked) {
                                Text(text = "مسدود", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                                Spacer(modifier = Modifier.width(4.dp))
                            }
                            Text(text = roleLabel, color = roleColor, fontSize = 9.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(text = member.displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(
                            text = member.email, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                        )
                    }
                    // The avatar comes last so it lands at the right edge, mirroring its first
                    // position in the other layout.
                    UserAvatar(member, size = 42.dp)
                }
            }
        }
    }
}
