/*
 * Listens on a Supabase Realtime socket for inserts into the text_messages table and hands each
 * new row, as a TextMessageEntity, to CloudSyncManager.lastOnMessageReceived. When the socket
 * opens, it sends a Phoenix join with the access token. Each incoming frame is parsed, and only
 * postgres_changes events whose record has both a message id and a sender are delivered. When the
 * socket fails or closes while shouldReconnectMessages is set, a reconnect is launched on
 * realtimeScope, which waits and then calls listenForNewMessages again.
 */
package com.example.util

import android.util.Log
import com.example.data.local.TextMessageEntity
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * currentToken goes into the join payload as access_token.
 */
class MessageWebSocketListener(private val currentToken: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Send topic subscription to the Phoenix channel
        val joinPayload = """
            {
                "topic": "realtime:public:text_messages",
                "event": "phx_join",
                "payload": {
                    "config": {
                        "postgres_changes": [
                            {
                                "event": "INSERT",
                                "schema": "public",
                                "table": "text_messages"
                            }
                        ]
                    },
                    "access_token": "$currentToken"
                },
                "ref": "1"
            }
        """.trimIndent()
        // The join is sent once for each opened socket, right after the handshake.
        webSocket.send(joinPayload)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            val json = JSONObject(text)
            // Frames with any other event name are ignored.
            val event = json.optString("event")
            if (event == "postgres_changes") {
                val payload = json.optJSONObject("payload") ?: return
                // The record may sit under payload.data or directly under payload, and both shapes
                // are accepted.
                val data = payload.optJSONObject("data") ?: payload
                val record = data.optJSONObject("record") ?: return
                
                // Fetch message details (accept lowercase, camelCase and snake_case column names)
                val msgId = record.optString("messageid").ifEmpty { 
                    record.optString("messageId").ifEmpty { record.optString("message_id") }
                }
                val sender = record.optString("senderemail").ifEmpty { 
                    record.optString("senderEmail").ifEmpty { record.optString("sender_email") }
                }
                // A row without a message id or a sender is dropped with no log.
                if (msgId.isNotEmpty() && sender.isNotEmpty()) {
                    // Optional text columns become null when absent or empty, but messageText
                    // stays an empty string. A missing timestamp falls back to the current time.
                    // isRead reads only the isread column and defaults to false. The reply fields
                    // accept only lowercase and camelCase names.
                    val incoming = TextMessageEntity(
                        messageId = msgId,
                        senderEmail = sender,
                        groupId = record.optString("groupid").ifEmpty { 
                            record.optString("groupId").ifEmpty { record.optString("group_id") }
                        }.takeIf { it.isNotEmpty() },
                        receiverEmail = record.optString("receiveremail").ifEmpty { 
                            record.optString("receiverEmail").ifEmpty { record.optString("receiver_email") }
                        }.takeIf { it.isNotEmpty() },
                        messageText = record.optString("messagetext").ifEmpty { 
                            record.optString("messageText").ifEmpty { record.optString("message_text") }
                        },
                        timestamp = record.optLong("timestamp", System.currentTimeMillis()),
                        isRead = record.optBoolean("isread", false),
                        replyToSender = record.optString("replytosender").ifEmpty { 
                            record.optString("replyToSender") 
                        }.takeIf { it.isNotEmpty() },
                        replyToText = record.optString("replytotext").ifEmpty { 
                            record.optString("replyToText") 
                        }.takeIf { it.isNotEmpty() }
                    )
                    // If no callback is registered, the message is dropped.
                    CloudSyncManager.lastOnMessageReceived?.invoke(incoming)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or an exception thrown by the callback is logged here and does not
            // reach OkHttp.
            Log.e("CloudSyncManager", "listenForNewMessages onMessage error", e)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e("CloudSyncManager", "listenForNewMessages WebSocket failure", t)
        // Clearing shouldReconnectMessages stops further reconnect attempts.
        if (CloudSyncManager.shouldReconnectMessages) {
            // The reconnect is launched on realtimeScope because these listener callbacks are not
            // suspend functions and cannot wait on the delay directly.
            CloudSyncManager.realtimeScope.launch {
                reconnectAfterFailure()
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d("CloudSyncManager", "listenForNewMessages WebSocket closed: code=$code, reason=$reason")
        // A normal close is handled like a failure, through reconnectAfterClose, which uses the
        // same delay and token check.
        if (CloudSyncManager.shouldReconnectMessages) {
            CloudSyncManager.realtimeScope.launch {
                reconnectAfterClose()
            }
        }
    }
}
