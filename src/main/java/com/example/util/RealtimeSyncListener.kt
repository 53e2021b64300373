/*
 * Receives database change events for one workspace over a WebSocket and passes each change to the
 * callbacks held by CloudSyncManager. On open, the listener subscribes to seven tables. Each
 * incoming message is unpacked by table and change type into an entity, or into a key for deletes,
 * and handed to the matching callback. A malformed message is logged and dropped without closing
 * the socket. When the socket fails or closes, a new sync is started after a delay, but only while
 * CloudSyncManager.shouldReconnectRealtime is true.
 */
package com.example.util

import android.util.Log

import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.PollEntity
import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity

import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * The sync code is used in three places: it filters the subscription, it fills the workspace field
 * when a record lacks one, and it is passed back to startRealtimeSync when reconnecting.
 */
class RealtimeSyncListener(private val syncCode: String) : WebSocketListener() {
    
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The join filters tasks, polls, media_files and message_reactions on workspace_code equal
        // to the sync code, while chats, notifications and users carry no filter, so their changes
        // arrive from every workspace. The "*" event asks for inserts, updates and deletes alike.
        val joinMsg = """
                    {
                        "topic": "realtime:public",
                        "event": "phx_join",
                        "payload": {
                            "config": {
                                "postgres_changes": [
                                    {"event": "*", "schema": "public", "table": "tasks", "filter": "workspace_code=eq.$syncCode"},
                                    {"event": "*", "schema": "public", "table": "polls", "filter": "workspace_code=eq.$syncCode"},
                                    {"event": "*", "schema": "public", "table": "media_files", "filter": "workspace_code=eq.$syncCode"},
                                    {"event": "*", "schema": "public", "table": "message_reactions", "filter": "workspace_code=eq.$syncCode"},
                                    {"event": "*", "schema": "public", "table": "chats"},
                                    {"event": "*", "schema": "public", "table": "notifications"},
                                    {"event": "*", "schema": "public", "table": "users"}
                                ]
                            }
                        },
                        "ref": "1"
                    }
                    """.trimIndent()
        // The subscription is sent as soon as the socket opens, because no change events arrive
        // until the channel is joined.
        webSocket.send(joinMsg)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            val json = JSONObject(text)
            // Any other event, such as a reply to the join, is ignored silently.
            if (json.optString("event") == "postgres_changes") {
                val payload = json.optJSONObject("payload") ?: return
                // The change may be nested under "data" or sit directly in the payload, and both
                // shapes are read the same way.
                val data = payload.optJSONObject("data") ?: payload
                val table = data.optString("table")
                val type = data.optString("type") // INSERT, UPDATE, DELETE
                val record = data.optJSONObject("record")
                // Deletes usually carry only old_record, while inserts and updates carry record,
                // so the delete branches below read old_record first.
                val oldRecord = data.optJSONObject("old_record")

                when (table) {
                    "users" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            // A missing email makes getString throw, which skips the callback and
                            // lands in the catch at the end of the method.
                            record?.let {
                                val user = UserEntity(
                                    email = it.getString("email"),
                                    displayName = it.optString("display_name", ""),
                                    profilePhotoUrl = it.optString("profile_photo_url", ""),
                                    isVerified = it.optBoolean("is_verified", false),
                                    workspaceSyncCode = it.optString("workspace_code", syncCode),
                                    role = Roles.normalize(it.optString("role", "TEAM")),
                                    isBlocked = it.optBoolean("is_blocked", false)
                                )
                                /**
                                 * Each callback is nullable, so a change arriving before a
                                 * callback is registered is simply dropped.
                                 */
                                CloudSyncManager.lastOnUserFetched?.invoke(user)
                            }
                        } else if (type == "DELETE") {
                            // optString returns an empty string rather than null for a missing
                            // key, so this falls back to record only when old_record itself is
                            // absent; an empty result then skips the callback.
                            val email = oldRecord?.optString("email") ?: record?.optString("email")
                            if (!email.isNullOrEmpty()) {
                                CloudSyncManager.lastOnUserDeleted?.invoke(email)
                            }
                        }
                    }
                    "tasks" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            record?.let {
                                val task = TaskEntity(
                                    id = it.getString("id"),
                                    title = it.getString("title"),
                                    description = it.optString("description", ""),
                                    status = it.optString("status", "TODO"),
                                    jalaliDate = it.optString("jalali_date", ""),
                                    creatorEmail = it.optString("creator_email", ""),
                                    assignedEmail = it.optString("assigned_email", ""),
                                    shared = it.optBoolean("shared", false),
                                    timestamp = it.optLong("timestamp", System.currentTimeMillis()),
                                    workspaceSyncCode = it.optString("workspace_code", syncCode),
                                    clientTag = it.optString("client_tag", "")
                                )
                                /**
                                 * id and title are required through getString, while every other
                                 * column falls back to a default, with the timestamp defaulting to
                                 * the time of receipt.
                                 */
                                CloudSyncManager.lastOnTaskFetched?.invoke(task)
                            }
                        } else if (type == "DELETE") {
                            val id = oldRecord?.optString("id") ?: record?.optString("id")
                            if (!id.isNullOrEmpty()) {
                                CloudSyncManager.lastOnTaskDeleted?.invoke(id)
                            }
                        }
                    }
                    "polls" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            record?.let {
                                val poll = PollEntity(
                                    pollId = it.optString("poll_id").ifEmpty { it.optString("pollid", "") },
                                    creatorEmail = it.optString("creator_email").ifEmpty { it.optString("creatoremail", "") },
                                    topic = it.optString("topic", ""),
                                    approvals = it.optString("approvals", ""),
                                    disapprovals = it.optString("disapprovals", ""),
                                    timestamp = it.optLong("timestamp", System.currentTimeMillis()),
                                    workspaceSyncCode = it.optString("workspace_code", syncCode)
                                )
                                CloudSyncManager.lastOnPollFetched?.invoke(poll)
                            }
                        } else if (type == "DELETE") {
                            // The id is taken from old_record's poll_id, then its pollid, and an
                            // empty result is turned into null so that record's poll_id is tried
                            // last. For example, old_record {"pollid":"p7"} gives "p7".
                            val id = oldRecord?.optString("poll_id")?.ifEmpty { oldRecord.optString("pollid") }?.ifEmpty { null } ?: record?.optString("poll_id")
                            if (!id.isNullOrEmpty()) {
                                CloudSyncManager.lastOnPollDeleted?.invoke(id)
                            }
                        }
                    }
                    "media_files" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            record?.let {
                                /**
                                 * The task link travels inside the title. For
                                 * "Report.pdf|||TASK_ID:42", the title becomes "Report.pdf" and
                                 * the task id becomes "42". lastIndexOf splits at the final
                                 * marker, and a title without the marker keeps its full text with
                                 * an empty task id.
                                 */
                                val rawTitle = it.getString("title")
                                val taskIdPrefix = "|||TASK_ID:"
                                val index = rawTitle.lastIndexOf(taskIdPrefix)
                                val cleanTitle = if (index != -1) rawTitle.substring(0, index) else rawTitle
                                val taskId = if (index != -1) rawTitle.substring(index + taskIdPrefix.length) else ""
                                
                                /**
                                 * Unlike the other tables, the workspace here is always this
                                 * listener's sync code, even if the record carries its own.
                                 */
                                val media = MediaEntity(
                                    id = it.getString("id"),
                                    url = it.getString("url"),
                                    type = it.getString("type"),
                                    title = cleanTitle,
                                    uploaderEmail = it.optString("uploader_email", ""),
                                    timestamp = it.optLong("timestamp", System.currentTimeMillis()),
                                    workspaceSyncCode = syncCode,
                                    likes = it.optString("likes", ""),
                                    comments = it.optString("comments", ""),
                                    clientTag = it.optString("client_tag", ""),
                                    associatedTaskId = taskId
                                )
                                CloudSyncManager.lastOnMediaFetched?.invoke(media)
                            }
                        } else if (type == "DELETE") {
                            val id = oldRecord?.optString("id") ?: record?.optString("id")
                            if (!id.isNullOrEmpty()) {
                                CloudSyncManager.lastOnMediaDeleted?.invoke(id)
                            }
                        }
                    }
                    "message_reactions" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            record?.let {
                                /**
                                 * Both snake_case and camelCase keys are accepted. A record
                                 * without an id gets a random UUID, so repeated events for it
                                 * would produce different ids. messageSource uses "chat" only when
                                 * neither key is present.
                                 */
                                val reaction = MessageReactionEntity(
                                    id = it.optString("id").ifEmpty { UUID.randomUUID().toString() },
                                    messageId = it.optString("message_id").ifEmpty { it.optString("messageId", "") },
                                    messageSource = it.optString("message_source", it.optString("messageSource", "chat")),
                                    userEmail = it.optString("user_email").ifEmpty { it.optString("userEmail", "") },
                                    emoji = it.optString("emoji", ""),
                                    workspaceCode = it.optString("workspace_code", syncCode),
                                    createdAt = it.optLong("created_at", System.currentTimeMillis())
                                )
                                CloudSyncManager.lastOnReactionFetched?.invoke(reaction)
                            }
                        } else if (type == "DELETE") {
                            // Reactions are removed by the pair of message id and user email
                            // rather than by row id, so both must be non-empty.
                            val msgId = oldRecord?.optString("message_id") ?: record?.optString("message_id")
                            val email = oldRecord?.optString("user_email") ?: record?.optString("user_email")
                            if (!msgId.isNullOrEmpty() && !email.isNullOrEmpty()) {
                                CloudSyncManager.lastOnReactionRemoved?.invoke(msgId, email)
                            }
                        }
                    }
                    "chats" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            record?.let {
                                /**
                                 * Every field except approvals and disapprovals is required, so a
                                 * chat row missing any of them, including timestamp, is dropped
                                 * through the catch.
                                 */
                                val chat = ChatMessageEntity(
                                    id = it.getString("id"),
                                    senderEmail = it.getString("sender_email"),
                                    receiverEmail = it.getString("receiver_email"),
                                    messageText = it.getString("message_text"),
                                    timestamp = it.getLong("timestamp"),
                                    approvals = it.optString("approvals", ""),
                                    disapprovals = it.optString("disapprovals", "")
                                )
                                CloudSyncManager.lastOnChatFetched?.invoke(chat)
                            }
                        } else if (type == "DELETE") {
                            val id = oldRecord?.optString("id") ?: record?.optString("id")
                            if (!id.isNullOrEmpty()) {
                                CloudSyncManager.lastOnChatDeleted?.invoke(id)
                            }
                        }
                    }
                    "notifications" -> {
                        if (type == "INSERT" || type == "UPDATE") {
                            record?.let {
                                /**
                                 * The id is always 0 rather than read from the record. Only
                                 * inserts and updates are handled, so notification deletes have no
                                 * effect here.
                                 */
                                val notif = AppNotificationEntity(
                                    id = 0,
                                    title = it.getString("title"),
                                    message = it.getString("message"),
                                    timestamp = it.optLong("timestamp", System.currentTimeMillis()),
                                    type = it.optString("type", "ADMIN")
                                )
                                CloudSyncManager.lastOnNotificationFetched?.invoke(notif)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catching Exception keeps one bad message, such as invalid JSON or a missing required
            // field, from ending the listener; later messages are still processed.
            Log.e("CloudSyncManager", "startRealtimeSync onMessage error", e)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e("CloudSyncManager", "startRealtimeSync WebSocket failure", t)
        // The flag is read when the failure happens, so clearing it beforehand stops this
        // reconnect.
        if (CloudSyncManager.shouldReconnectRealtime) {
            CloudSyncManager.realtimeScope.launch {
                // After a failure the retry waits 3 seconds, and it runs on realtimeScope rather
                // than on the OkHttp callback thread.
                delay(3000)
                // Each attempt registers a new listener through startRealtimeSync, so repeated
                // failures keep retrying for as long as the flag stays true.
                CloudSyncManager.startRealtimeSync(syncCode)
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d("CloudSyncManager", "startRealtimeSync WebSocket closed: code=$code, reason=$reason")
        // A normal close also reconnects while the flag is true, so only clearing the flag ends
        // syncing for good.
        if (CloudSyncManager.shouldReconnectRealtime) {
            CloudSyncManager.realtimeScope.launch {
                // A close waits 5 seconds before restarting, longer than the 3 seconds used after
                // a failure.
                delay(5000)
                CloudSyncManager.startRealtimeSync(syncCode)
            }
        }
    }
}
