/*
 * Toggles a user's vote on a poll whose approvals and disapprovals are comma-joined emails, saves
 * the copy locally, then pushes it to cloud sync, toasting on failure.
 */
package com.example.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.example.data.local.PollEntity
import com.example.util.CloudSyncManager
import com.example.util.pushPoll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Handle voting/approve-disapprove on a structured poll
fun MainViewModel.voteOnPoll(poll: PollEntity, isAgree: Boolean, userEmail: String) {
    viewModelScope.launch {
        // Dropping empty entries makes an empty string give an empty set, and the sets also merge
        // duplicate emails.
        val approvalsList = poll.approvals.split(",").filter { it.isNotEmpty() }.toMutableSet()
        val disapprovalsList = poll.disapprovals.split(",").filter { it.isNotEmpty() }.toMutableSet()

        // Repeating a vote clears it, and a new vote also leaves the opposite list, so a disagree
        // from a with approvals "a" gives approvals "" and disapprovals "a".
        if (isAgree) {
            if (approvalsList.contains(userEmail)) {
                approvalsList.remove(userEmail)
            } else {
                approvalsList.add(userEmail)
                disapprovalsList.remove(userEmail)
            }
        } else {
            if (disapprovalsList.contains(userEmail)) {
                disapprovalsList.remove(userEmail)
            } else {
                disapprovalsList.add(userEmail)
                approvalsList.remove(userEmail)
            }
        }

        val updatedPoll = poll.copy(
            approvals = approvalsList.joinToString(","),
            disapprovals = disapprovalsList.joinToString(",")
        )

        // Save locally
        repository.updatePoll(updatedPoll)

        // Without a current user, pushPoll gets an empty sync code.
        val syncCode = _currentUser.value?.workspaceSyncCode ?: ""

        // Push change to cloud sync
        if (!CloudSyncManager.pushPoll(updatedPoll, syncCode)) {
            showSyncErrorToast()
        }
    }
}
