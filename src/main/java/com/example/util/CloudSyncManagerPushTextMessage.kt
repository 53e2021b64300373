/*
 * Serializes one text message with JSONObject and POSTs it to the text_messages endpoint,
 * returning whether the response status was successful; null reply fields are sent as empty
 * strings.
 */
package com.example.util

import okhttp3.Response
import org.json.JSONObject

/**
 * Syncs a single text message.
 */
suspend fun CloudSyncManager.pushTextMessage(
    message: com.example.data.local.TextMessageEntity
): Boolean {
    val url = "${CloudSyncManager.SUPABASE_URL}/text_messages"
    val json = JSONObject().apply {
        put("messageid", message.messageId)
        put("senderemail", message.senderEmail)
        put("groupid", message.groupId)
        put("receiveremail", message.receiverEmail)
        put("messagetext", message.messageText)
        put("timestamp", message.timestamp)
        put("isread", message.isRead)
        put("replytosender", message.replyToSender ?: "")
        put("replytotext", message.replyToText ?: "")
    }
    fun textMessageResponseOk(response: Response): Boolean = response.isSuccessful
    // Unlike the other pushes, a failure does not pass the body to notePlanRefusal, and a null
    // helper result becomes false.
    return CloudSyncManager.executeRequestWithAuthRetry(url, "POST", json.toString()) { textMessageResponseOk(it) } ?: false
}
