/*
 * Draws one poll card from a PollEntity whose approvals and disapprovals fields hold
 * comma-separated emails. The card parses both on every recomposition and shows each list's size
 * as the vote count. A chip is marked selected when the current user's email is in that list. The
 * card keeps no state of its own: votes and deletes are only reported through onVote and onDelete,
 * so a change appears once the caller passes an updated poll.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.PollEntity

/**
 * A poll ("همفکری") in the All channel: its topic, agree and disagree with their counts (the
 * user's own vote shown selected; voting again the same way takes it back), and for an admin a
 * delete button.
 */
@Composable
fun PollItemCard(
    poll: PollEntity,
    currentUserEmail: String,
    language: String,
    isAdmin: Boolean,
    onVote: (Boolean) -> Unit,
    onDelete: () -> Unit
) {
    val fa = language == "FA"
    // The empty-entry filter makes an empty field count as zero votes rather than one, and
    // "a@x,,b@y" counts as two.
    val approvals = poll.approvals.split(",").filter { it.isNotEmpty() }
    val disapprovals = poll.disapprovals.split(",").filter { it.isNotEmpty() }
    // Membership below is an exact, case-sensitive string match against currentUserEmail.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (fa) "همفکری تیمی" else "Team poll",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f)
                )
                // Only admins get the delete button; the icon slot is chosen by language from
                // ChatScreenSlots.
                if (isAdmin) {
                    IconButton(onClick = onDelete) {
                        if (fa) ChatScreenSlots.deletePollIconPersian() else ChatScreenSlots.deletePollIcon()
                    }
                }
            }
            Text(poll.topic, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip always sends its own direction, whether or not it is selected;
                // deciding what a repeat vote means is left to onVote's receiver.
                FilterChip(
                    selected = currentUserEmail in approvals,
                    onClick = { onVote(true) },
                    label = { Text((if (fa) "موافقم" else "Agree") + " (${approvals.size})") }
                )
                FilterChip(
                    selected = currentUserEmail in disapprovals,
                    onClick = { onVote(false) },
                    label = { Text((if (fa) "مخالفم" else "Disagree") + " (${disapprovals.size})") }
                )
            }
        }
    }
}
