package com.example.ui

import com.example.data.local.ClientEntity
import com.example.data.local.MediaEntity
import com.example.util.CloudSyncManager
import com.example.util.clientAddMediaComment

/**
 * Only the client code and cleanText go to the server; the stored author label is built locally.
 */
internal suspend fun MainViewModel.clientAddMediaComment(
    session: ClientEntity,
    cleanText: String,
    media: MediaEntity
) {
    val code = session.clientCode
    // Author label is the client's display name with separators stripped, falling back
    // to the client code if the name is blank.
    val fromName = session.clientName.replace("|", " ").replace("\n", " ").trim().ifBlank { code }
    // Each comment is stored as "name|text", and comments are joined with "|||", e.g. "Ann|hi"
    // then "Bo|ok" gives "Ann|hi|||Bo|ok".
    val segment = "$fromName|$cleanText"
    val newMedia = media.copy(
        comments = if (media.comments.isBlank()) segment else "${media.comments}|||$segment"
    )
    // Optimistic local update first so the comment is visible immediately, then persist
    // the comment on the server.
    repository.insertMedia(newMedia)
    // On failure roll back the optimistic local change and report the error.
    val res = CloudSyncManager.clientAddMediaComment(code, media.id, cleanText)
    if (!res.ok) {
        repository.insertMedia(media)
        showClientActionError(res.rateLimited)
    }
}
