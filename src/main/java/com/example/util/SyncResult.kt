/*
 * Holds the success flags for each category of a sync pass. Its companion supplies helpers that
 * write each fetched item into the local repository. The user, task, media and client helpers also
 * add the item's key to a mutable set that the caller supplies, so the caller can collect every
 * key the server returned. The task and media helpers first ask the worker to ensure that the
 * users they reference exist, and only then insert the row.
 */
package com.example.util

import com.example.data.local.ChatGroupEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientEntity
import com.example.data.local.GroupMemberEntity
import com.example.data.local.MediaEntity
import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.data.repository.StudioRepository

/**
 * The caller must pass the first three flags. The other five default to false, so any category the
 * caller omits reads as not succeeded.
 */
data class SyncResult(
    val usersSucceeded: Boolean,
    val tasksSucceeded: Boolean,
    val mediaSucceeded: Boolean,
    val chatsSucceeded: Boolean = false,
    val clientsSucceeded: Boolean = false,
    val notificationsSucceeded: Boolean = false,
    val groupsSucceeded: Boolean = false,
    val pollsSucceeded: Boolean = false
) {
    companion object {
        // ─── User Sync ─────────────────────────────────────────────────────────────────

        suspend fun syncUser(
            user: UserEntity,
            fetchedUserEmails: MutableSet<String>,
            repository: StudioRepository
        ) {
            // The email is recorded before the lookup and the insert, so it stays in the set even
            // if a later repository call throws.
            fetchedUserEmails.add(user.email)
            // Merge — keep existing values where the new ones are empty
            val existing = repository.getUserByEmail(user.email)
            // Only displayName and profilePhotoUrl are merged. An empty incoming value keeps the
            // stored one; for example, an empty photo URL arriving over a stored URL keeps the
            // stored URL. Every other field comes from the incoming user.
            val merged = if (existing != null) user.copy(
                displayName = user.displayName.ifEmpty { existing.displayName },
                profilePhotoUrl = user.profilePhotoUrl.ifEmpty { existing.profilePhotoUrl }
            ) else user
            repository.insertUser(merged)
        }

        // ─── Task Sync (ensures both creator and assignee user exist) ──────────────────

        suspend fun syncTask(
            task: TaskEntity,
            worker: SyncWorker,
            fetchedTaskIds: MutableSet<String>,
            repository: StudioRepository
        ) {
            fetchedTaskIds.add(task.id)
            // Both creator & assignee must exist
            worker.ensureUserExists(repository, task.creatorEmail)
            worker.ensureUserExists(repository, task.assignedEmail)
            // Both users are ensured before this insert runs.
            repository.insertTask(task)
        }

        // ─── Chat Message Sync ─────────────────────────────────────────────────────────

        suspend fun syncChatMessage(
            chat: ChatMessageEntity,
            repository: StudioRepository
        ) {
            repository.insertChatMessage(chat)
        }

        // ─── Media Sync (ensures uploader user exists) ─────────────────────────────────

        suspend fun syncMedia(
            media: MediaEntity,
            worker: SyncWorker,
            fetchedMediaIds: MutableSet<String>,
            repository: StudioRepository
        ) {
            fetchedMediaIds.add(media.id)
            // Uploader must exist
            worker.ensureUserExists(repository, media.uploaderEmail)
            // The uploader is ensured before the media row is inserted.
            repository.insertMedia(media)
        }

        // ─── Client Sync ───────────────────────────────────────────────────────────────

        suspend fun syncClient(
            client: ClientEntity,
            fetchedClientCodes: MutableSet<String>,
            repository: StudioRepository
        ) {
            fetchedClientCodes.add(client.clientCode)
            repository.insertClient(client)
        }

        // ─── Group Sync ────────────────────────────────────────────────────────────────

        suspend fun syncGroup(
            group: ChatGroupEntity,
            repository: StudioRepository
        ) {
            repository.insertGroup(group)
        }

        // ─── Group Member Sync ─────────────────────────────────────────────────────────

        suspend fun syncMember(
            member: GroupMemberEntity,
            repository: StudioRepository
        ) {
            repository.insertMember(member)
        }
    }
}
