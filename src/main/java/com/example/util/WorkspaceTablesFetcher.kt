/*
 * Downloads eleven server tables one after another through
 * CloudSyncManager.executeRequestWithAuthRetry and launches a coroutine on the caller's scope for
 * each JSON row, which passes that row to the matching callback through a per-table helper. The
 * sections share local success flags and one failedSections counter, which both the response
 * lambdas and the null-result checks raise. invoke returns once the last request has been handled;
 * the row coroutines it launched are not joined here, so they may still be running on the scope.
 * At the end the failure count updates CloudSyncManager.consecutiveSyncFailures and may send a
 * localized summary to onSyncError.
 */
package com.example.util

import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatGroupEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientEntity
import com.example.data.local.GroupMemberEntity
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.PollEntity
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.data.local.UserEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Pulls every workspace table from the server in a fixed order and hands each row to its matching
 * callback; each row is handed off on the passed scope, whose caller waits for every callback
 * before the result is returned.
 */
internal class WorkspaceTablesFetcher(
    private val syncCode: String,
    private val onSyncError: (suspend ((String) -> Unit))?,
    private val language: String,
    private val onUserFetched: suspend (UserEntity) -> Unit,
    private val onTaskFetched: suspend (TaskEntity) -> Unit,
    private val onMediaFetched: suspend (MediaEntity) -> Unit,
    private val onChatFetched: suspend (ChatMessageEntity) -> Unit,
    private val onClientFetched: suspend (ClientEntity) -> Unit,
    private val onNotificationFetched: suspend (AppNotificationEntity) -> Unit,
    private val onGroupFetched: suspend (ChatGroupEntity) -> Unit,
    private val onMemberFetched: suspend (GroupMemberEntity) -> Unit,
    private val onTextMessageFetched: suspend (TextMessageEntity) -> Unit,
    private val onPollFetched: suspend (PollEntity) -> Unit,
    private val onReactionFetched: suspend (MessageReactionEntity) -> Unit
) {
    /**
     * Runs the sections strictly in source order, so each request is handled before the next URL
     * is built. A true flag only means that table's response was parsed and its rows were
     * launched; it says nothing about whether the row callbacks succeeded.
     */
    suspend operator fun invoke(scope: CoroutineScope): SyncResult {
        var usersSuccessful = false
        var tasksSuccessful = false
        var mediaSuccessful = false
        var chatSuccessful = false
        var clientSuccessful = false
        var notifSuccessful = false
        var groupsSuccessful = false
        var membersSuccessful = false
        var textSuccessful = false
        var pollsSuccessful = false
        
        // Counts both non-success HTTP responses and null results from
        // executeRequestWithAuthRetry. For example, if the users and polls requests both fail, it
        // ends at 2.
        var failedSections = 0
        
        // 1. Fetch Users — each row is synced in the background
        val userUrl = "${CloudSyncManager.SUPABASE_URL}/users"
        val usersResult = CloudSyncManager.executeRequestWithAuthRetry(userUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                // A missing body is read as "[]", so the section still counts as successful with
                // zero rows. string() consumes the body, so it is read only once here.
                val bodyStr = resp.body?.string() ?: "[]"
                // JSONArray throws JSONException when the body is not a JSON array, for example an
                // error object; that happens before usersSuccessful is set.
                val arr = JSONArray(bodyStr)
                (0 until arr.length()).forEach {
                    // getJSONObject throws if an element is not an object, which stops the loop,
                    // so later rows are never launched.
                    val item = arr.getJSONObject(it)
                    // Each row gets its own coroutine on the passed scope, so it runs while the
                    // next sections are fetched, and its failure doesn't change this section's flag.
                    scope.launch { emitWorkspaceUser(onUserFetched, item, syncCode) }
                }
                // Set once every row has been launched, not once the rows have finished.
                usersSuccessful = true
            } else {
                failedSections++
            }
        }
        // A null result is counted here, apart from the else branch above, which covers a response
        // that arrived with a non-success status.
        if (usersResult == null) failedSections++

        // 2. Fetch Tasks
        val taskUrl = "${CloudSyncManager.SUPABASE_URL}/tasks"
        val tasksResult = CloudSyncManager.executeRequestWithAuthRetry(taskUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                (0 until arr.length()).forEach {
                    val item = arr.getJSONObject(it)
                    scope.launch { fetchTaskStep(onTaskFetched, item, syncCode) }
                }
                tasksSuccessful = true
            } else {
                failedSections++
            }
        }
        if (tasksResult == null) failedSections++

        // 3. Fetch Media Files
        val mediaUrl = "${CloudSyncManager.SUPABASE_URL}/media_files"
        val mediaResult = CloudSyncManager.executeRequestWithAuthRetry(mediaUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                (0 until arr.length()).forEach { i ->
                    val jObj = arr.getJSONObject(i)
                    // getString throws JSONException when "title" is absent, which ends the loop
                    // at that row and leaves mediaSuccessful false.
                    val rawTitle = jObj.getString("title")
                    // lastIndexOf means that when the marker appears twice, the split happens at
                    // the last one.
                    val idx = rawTitle.lastIndexOf("|||TASK_ID:")
                    val title = if (idx != -1) rawTitle.substring(0, idx) else rawTitle
                    // 11 is the length of the marker, so the task id is everything after it. For
                    // example, "Report|||TASK_ID:42" gives title "Report" and taskId "42". A title
                    // without the marker keeps its full text and gets an empty taskId.
                    val taskId = if (idx != -1) rawTitle.substring(idx + 11) else ""
                    scope.launch { fetchMediaStep(onMediaFetched, jObj, title, syncCode, taskId) }
                }
                mediaSuccessful = true
            } else {
                failedSections++
            }
        }
        if (mediaResult == null) failedSections++

        // 4. Fetch Chat Messages
        val chatUrl = "${CloudSyncManager.SUPABASE_URL}/chats"
        val chatsResult = CloudSyncManager.executeRequestWithAuthRetry(chatUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                (0 until arr.length()).forEach {
                    val item = arr.getJSONObject(it)
                    // Unlike the other row helpers here, fetchChatStep is not given syncCode.
                    scope.launch { fetchChatStep(onChatFetched, item) }
                }
                chatSuccessful = true
            } else {
                failedSections++
            }
        }
        if (chatsResult == null) failedSections++

        // 5. Fetch Clients
        val clientUrl = "${CloudSyncManager.SUPABASE_URL}/clients"
        val clientResult = CloudSyncManager.executeRequestWithAuthRetry(clientUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                (0 until arr.length()).forEach {
                    val item = arr.getJSONObject(it)
                    scope.launch { fetchClientStep(onClientFetched, item, syncCode) }
                }
                clientSuccessful = true
            } else {
                failedSections++
            }
        }
        if (clientResult == null) failedSections++

        // 6. Fetch Notifications
        val notifUrl = "${CloudSyncManager.SUPABASE_URL}/notifications"
        val notifResult = CloudSyncManager.executeRequestWithAuthRetry(notifUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                (0 until arr.length()).forEach {
                    val item = arr.getJSONObject(it)
                    // Each notification row gets a fresh NotificationFetcher, and fetch runs
                    // inside the launched coroutine.
                    scope.launch { NotificationFetcher(onNotificationFetched, item).fetch() }
                }
                notifSuccessful = true
            } else {
                failedSections++
            }
        }
        if (notifResult == null) failedSections++

        // 7. Fetch Chat Groups
        val groupUrl = "${CloudSyncManager.SUPABASE_URL}/chat_groups"
        val groupsResult = CloudSyncManager.executeRequestWithAuthRetry(groupUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                for (i in 0 until arr.length()) {
                    val grpObj = arr.getJSONObject(i)
                    // The group id is taken from the first non-empty spelling, in the order
                    // groupid, groupId, group_id.
                    var gid = grpObj.optString("groupid")
                    if (gid.isEmpty()) gid = grpObj.optString("groupId")
                    if (gid.isEmpty()) gid = grpObj.optString("group_id", "")
                    // Rows with no id under any spelling are skipped silently. They do not raise
                    // failedSections or clear groupsSuccessful.
                    if (gid.isNotEmpty()) {
                        scope.launch { GroupFetcher(onGroupFetched, gid, grpObj).fetch() }
                    }
                }
                groupsSuccessful = true
            } else {
                failedSections++
            }
        }
        if (groupsResult == null) failedSections++

        // 7a. Fetch Group Members
        val groupMembersUrl = "${CloudSyncManager.SUPABASE_URL}/group_members"
        val membersResult = CloudSyncManager.executeRequestWithAuthRetry(groupMembersUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                for (i in 0 until arr.length()) {
                    val memberObj = arr.getJSONObject(i)
                    // Same three-spelling fallback as the groups section, done both for the group
                    // id and for the user email.
                    var gid = memberObj.optString("groupid"); if (gid.isEmpty()) gid = memberObj.optString("groupId"); if (gid.isEmpty()) gid = memberObj.optString("group_id", "")
                    var uemail = memberObj.optString("useremail"); if (uemail.isEmpty()) uemail = memberObj.optString("userEmail"); if (uemail.isEmpty()) uemail = memberObj.optString("user_email", "")
                    // A member row is launched only when it has both a group id and a user email;
                    // any other row is dropped without counting as a failure.
                    if (gid.isNotEmpty() && uemail.isNotEmpty()) {
                        scope.launch { GroupMemberFetcher(onMemberFetched, gid, uemail, memberObj).fetch() }
                    }
                }
                membersSuccessful = true
            } else {
                failedSections++
            }
        }
        if (membersResult == null) failedSections++

        // 7b. Fetch Text Messages
        val textMessagesUrl = "${CloudSyncManager.SUPABASE_URL}/text_messages?order=timestamp.asc"
        // The query asks for rows in ascending timestamp order, so the coroutines are launched in
        // that order.
        val textMsgsResult = CloudSyncManager.executeRequestWithAuthRetry(textMessagesUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                for (i in 0 until arr.length()) {
                    val textMsgObj = arr.getJSONObject(i)
                    // Each takeIf turns an empty string into null, so the elvis chain moves on to
                    // the next spelling. The last spelling may still give "", which the check
                    // below rejects.
                    val msgId = textMsgObj.optString("messageid").takeIf { it.isNotEmpty() } ?: textMsgObj.optString("messageId").takeIf { it.isNotEmpty() } ?: textMsgObj.optString("message_id")
                    val sEmail = textMsgObj.optString("senderemail").takeIf { it.isNotEmpty() } ?: textMsgObj.optString("senderEmail").takeIf { it.isNotEmpty() } ?: textMsgObj.optString("sender_email")
                    if (msgId.isNotEmpty() && sEmail.isNotEmpty()) {
                        scope.launch { TextMessageFetcher(onTextMessageFetched, msgId, sEmail, textMsgObj).fetch() }
                    }
                }
                textSuccessful = true
            } else {
                failedSections++
            }
        }
        if (textMsgsResult == null) failedSections++

        // 7c. Fetch Polls
        val pollsUrl = if (syncCode.isNotBlank()) {
            "${CloudSyncManager.SUPABASE_URL}/polls?workspace_code=eq.${CloudSyncManager.encodeUrl(syncCode)}"
        } else {
            "${CloudSyncManager.SUPABASE_URL}/polls"
        }
        // With a non-blank syncCode, the URL filters polls by workspace_code using the PostgREST
        // eq. syntax and the URL-encoded code; a blank code fetches every poll row unfiltered.
        val pollsResult = CloudSyncManager.executeRequestWithAuthRetry(pollsUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                for (i in 0 until arr.length()) {
                    val pollObj = arr.getJSONObject(i)
                    // The poll id spellings are tried in the order pollid, poll_id, pollId, which
                    // differs from the order used for groups.
                    val pGid = pollObj.optString("pollid").takeIf { it.isNotEmpty() } ?: pollObj.optString("poll_id").takeIf { it.isNotEmpty() } ?: pollObj.optString("pollId", "")
                    val pEmail = pollObj.optString("creatoremail").takeIf { it.isNotEmpty() } ?: pollObj.optString("creator_email").takeIf { it.isNotEmpty() } ?: pollObj.optString("creatorEmail", "")
                    if (pGid.isNotEmpty() && pEmail.isNotEmpty()) {
                        // PollFetcher also gets syncCode, so each poll row carries the workspace
                        // code given to this fetcher.
                        scope.launch { PollFetcher(onPollFetched, pGid, pEmail, pollObj, syncCode).fetch() }
                    }
                }
                pollsSuccessful = true
            } else {
                failedSections++
            }
        }
        if (pollsResult == null) failedSections++
        
        // 7d. Fetch Message Reactions
        val reactionsUrl = if (syncCode.isNotBlank()) {
            "${CloudSyncManager.SUPABASE_URL}/message_reactions?workspace_code=eq.${CloudSyncManager.encodeUrl(syncCode)}"
        } else {
            "${CloudSyncManager.SUPABASE_URL}/message_reactions"
        }
        // Reactions are filtered by workspace the same way as polls.
        val reactionsResult = CloudSyncManager.executeRequestWithAuthRetry(reactionsUrl, "GET") { resp ->
            if (resp.isSuccessful) {
                val bodyStr = resp.body?.string() ?: "[]"
                val arr = JSONArray(bodyStr)
                for (i in 0 until arr.length()) {
                    val reactionObj = arr.getJSONObject(i)
                    // Only two spellings are tried here for each of the message id and the user
                    // email.
                    val rMsgId = reactionObj.optString("message_id").takeIf { it.isNotEmpty() } ?: reactionObj.optString("messageId")
                    val rEmail = reactionObj.optString("user_email").takeIf { it.isNotEmpty() } ?: reactionObj.optString("userEmail")
                    val rEmoji = reactionObj.optString("emoji")
                     
                    // A reaction needs a message id, a user email and an emoji; a row missing any
                    // of them is skipped.
                    if (rMsgId.isNotEmpty() && rEmail.isNotEmpty() && rEmoji.isNotEmpty()) {
                        scope.launch { fetchReactionStep(onReactionFetched, reactionObj, rMsgId, rEmail, rEmoji, syncCode) }
                    }
                }
            } else {
                failedSections++
            }
        }
        if (reactionsResult == null) failedSections++

        if (failedSections > 0) {
            // This counter lives on CloudSyncManager, so it carries over between runs and goes up
            // by one per failing run, however many sections failed.
            CloudSyncManager.consecutiveSyncFailures++
            if (CloudSyncManager.consecutiveSyncFailures >= 2 && onSyncError != null) {
                // A message goes out only from the second consecutive failing run on, and only
                // when onSyncError was supplied.
                val summary = when {
                    // An expired session gives a null summary, so onSyncError is not called.
                    CloudSyncManager.sessionExpired.value -> null
                    // 8 or more of the eleven sections counts as the server being unreachable: 9
                    // failures give the generic message, while 3 give "Syncing 3 sections failed".
                    // "FA" selects the Persian text; any other language value gets English.
                    failedSections >= 8 -> if (language == "FA") {
                        "اتصال به سرور برقرار نشد. تغییرات محلی حفظ شده‌اند."
                    } else {
                        "Couldn't reach the server. Your local changes are safe."
                    }
                    language == "FA" -> "همگام‌سازی $failedSections بخش با مشکل مواجه شد"
                    else -> "Syncing $failedSections sections failed"
                }
                // onSyncError is a suspend lambda, so invoke suspends until it returns.
                if (summary != null) onSyncError(summary)
            }
        } else {
            // A run with no failures resets the streak, so the next failing run counts as 1 and
            // does not report an error.
            CloudSyncManager.consecutiveSyncFailures = 0
        }

        // The arguments are positional, so their order must match SyncResult's constructor
        // parameters.
        return SyncResult(
            usersSuccessful, tasksSuccessful, mediaSuccessful, chatSuccessful,
            clientSuccessful, notifSuccessful, groupsSuccessful, pollsSuccessful
        )
    }
}
