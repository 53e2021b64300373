/*
 * Adds the poll's id to the caller's fetched set, then inserts the poll through the repository.
 */
package com.example.ui

import com.example.data.local.PollEntity

suspend fun MainViewModel.syncResultPollBlock(
    fetchedPollIds: MutableSet<String>,
    poll: PollEntity
) {
    fetchedPollIds.add(poll.pollId)
    repository.insertPoll(poll)
}
