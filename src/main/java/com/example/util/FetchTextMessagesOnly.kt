/*
 * Pulls every text message row, ordered by timestamp, in a single GET and turns each usable row
 * into a TextMessageEntity for the caller's callback. Nothing is returned, and the per-row
 * coroutines on the realtime scope are not awaited, so callbacks can run after this function
 * finishes. A non-successful response is ignored without any signal to the caller.
 */
package com.example.util

import com.example.data.local.TextMessageEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Downloads text message metadata from Supabase, ordered by timestamp.
 * Each message is passed to [onTextMessageFetched] on the realtime scope.
 */
suspend fun CloudSyncManager.fetchTextMessagesOnly(
    onTextMessageFetched: suspend (TextMessageEntity) -> Unit
) {
    withContext(Dispatchers.IO) {
        // Without a configured URL and key, the function returns quietly and no callback fires.
        if (CloudSyncManager.SUPABASE_URL.isBlank() || CloudSyncManager.SUPABASE_KEY.isBlank()) return@withContext
        val textMessagesUrl = "${CloudSyncManager.SUPABASE_URL}/text_messages?order=timestamp.asc"

        CloudSyncManager.executeRequestWithAuthRetry(textMessagesUrl, "GET") { response ->
            if (response.isSuccessful) {
                val responseBodyStr = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(responseBodyStr)
                for (i in 0 until jsonArray.length()) {
                    val tmJson = jsonArray.getJSONObject(i)
                    // Each field is looked up as all-lowercase, then camelCase, then snake_case.
                    // For example, {"messageId":"m1","sender_email":"a@x"} resolves to m1 on the
                    // second try and to a@x on the third.
                    val msgIdTm = tmJson.optString("messageid").ifEmpty { tmJson.optString("messageId") }.ifEmpty { tmJson.optString("message_id") }
                    val senderEmail = tmJson.optString("senderemail").ifEmpty { tmJson.optString("senderEmail") }.ifEmpty { tmJson.optString("sender_email") }

                    // Rows missing either the message ID or the sender are dropped.
                    if (msgIdTm.isNotEmpty() && senderEmail.isNotEmpty()) {
                        CloudSyncManager.realtimeScope.launch {
                            val textMsg = TextMessageEntity(
                                messageId = msgIdTm,
                                senderEmail = senderEmail,
                                groupId = tmJson.optString("groupid").ifEmpty { tmJson.optString("groupId") }.ifEmpty { tmJson.optString("group_id") }.takeIf { it.isNotEmpty() },
                                receiverEmail = tmJson.optString("receiveremail").ifEmpty { tmJson.optString("receiverEmail") }.ifEmpty { tmJson.optString("receiver_email") }.takeIf { it.isNotEmpty() },
                                messageText = tmJson.optString("messagetext").ifEmpty { tmJson.optString("messageText") }.ifEmpty { tmJson.optString("message_text") },
                                timestamp = tmJson.optLong("timestamp", System.currentTimeMillis()),
                                isRead = tmJson.optBoolean("isread", false),
                                replyToSender = tmJson.optString("replytosender").ifEmpty { tmJson.optString("replyToSender") }.takeIf { it.isNotEmpty() },
                                replyToText = tmJson.optString("replytotext").ifEmpty { tmJson.optString("replyToText") }.takeIf { it.isNotEmpty() }
                            )
                            onTextMessageFetched(textMsg)
                        }
                    }
                }
            }
        }
    }
}
