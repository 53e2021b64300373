/*
 * Downloads reactions for a batch of message IDs in one filtered GET and hands each complete row
 * to the callback through emitFetchedReaction, launched on the realtime scope. The Boolean reports
 * only whether the request succeeded. The launched callbacks are not awaited, so they may still be
 * running when this returns.
 */
package com.example.util

import android.util.Log

import com.example.data.local.MessageReactionEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Downloads the reactions belonging to the given message IDs.
 * Returns false if the request could not be made or was refused.
 */
suspend fun fetchReactionsForMessages(
    messageIds: List<String>,
    onReactionFetched: suspend (MessageReactionEntity) -> Unit
): Boolean = withContext(Dispatchers.IO) {
    // An empty list would produce an empty in.() filter, so no request is made and the call counts
    // as success.
    if (messageIds.isEmpty()) return@withContext true
    try {
        // Build a PostgREST "in" filter: message_id=in.(id1,id2,...)
        val inClause = messageIds.joinToString(",") { CloudSyncManager.encodeUrl(it) }
        val reactionsUrl = "${CloudSyncManager.SUPABASE_URL}/message_reactions?message_id=in.($inClause)"
        val fetched = CloudSyncManager.executeRequestWithAuthRetry(reactionsUrl, "GET") { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(body)
                for (i in 0 until jsonArray.length()) {
                    val json = jsonArray.getJSONObject(i)
                    // Keys are read as snake_case or camelCase, and a row missing its message ID,
                    // user email or emoji is skipped without notice.
                    val mId = json.optString("message_id").ifEmpty { json.optString("messageId") }
                    val uEmail = json.optString("user_email").ifEmpty { json.optString("userEmail") }
                    val em = json.optString("emoji")

                    if (mId.isNotEmpty() && uEmail.isNotEmpty() && em.isNotEmpty()) {
                        CloudSyncManager.realtimeScope.launch {
                            emitFetchedReaction(json, mId, uEmail, em, onReactionFetched)
                        }
                    }
                }
            }
            response.isSuccessful
        }
        // Only a true result counts as success. JSON parsing errors fall into the catch below and
        // also yield false.
        fetched == true
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "Error fetching message reactions: ${e.message}", e)
        false
    }
}
