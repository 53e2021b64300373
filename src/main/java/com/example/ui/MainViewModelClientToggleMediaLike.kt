package com.example.ui

import com.example.data.local.ClientEntity
import com.example.data.local.MediaEntity
import com.example.util.CloudSyncManager
import com.example.util.clientToggleMediaLike

internal suspend fun MainViewModel.clientToggleMediaLike(
    session: ClientEntity,
    media: MediaEntity
) {
    val code = session.clientCode
    // Likes are comma-separated client codes; spaces and empty entries are dropped, so "a, ,b"
    // gives [a, b].
    val likes = media.likes.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    // Liking again removes this client's code, which toggles the like.
    if (likes.contains(code)) likes.remove(code) else likes.add(code)
    // Rewritten without spaces, e.g. "a, b" liked by c becomes "a,b,c".
    val newMedia = media.copy(likes = likes.joinToString(","))
    // Optimistic local update first so the like is visible immediately, then persist the
    // like on the server.
    repository.insertMedia(newMedia)
    // Roll back the optimistic local change on failure (see clientAddMediaComment).
    val res = CloudSyncManager.clientToggleMediaLike(code, media.id)
    if (!res.ok) {
        repository.insertMedia(media)
        showClientActionError(res.rateLimited)
    }
}
