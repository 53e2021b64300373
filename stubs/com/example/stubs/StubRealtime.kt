// Stand-in for the backend's realtime service at /realtime/v1/websocket (Phoenix channels, Supabase
// Realtime v2 frames): answers phx_join, phx_leave and heartbeat, and pushes a postgres_changes frame
// for every table change to each socket whose join asked for that table, event and filter.
package com.example.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each open socket's postgres_changes subscriptions and pushes matching table changes to
 * them. Unlike Supabase Realtime, it applies no row-level security, so every joined socket gets
 * every matching row, and it ignores each entry's schema, always reporting public.
 */
internal class StubRealtime {
    /** One postgres_changes entry of a join: [event] is "*" or INSERT/UPDATE/DELETE; the filter is `column=eq.value`. */
    private class Subscription(val topic: String, val id: Int, val table: String, val event: String, val column: String?, val value: String?)

    private val sockets = ConcurrentHashMap<WebSocket, List<Subscription>>()
    private var nextId = 1

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(Listener())

    fun closeAll() {
        sockets.keys.toList().forEach { it.close(1001, "server stopping") }
        sockets.clear()
    }

    /** Sends each change to the sockets that joined its table, event and filter (once per topic). */
    fun broadcast(changes: List<Change>) {
        if (changes.isEmpty() || sockets.isEmpty()) return
        val stamp = isoTime(BackendStub.now())
        for (c in changes) {
            val row = c.record ?: c.oldRecord ?: continue
            for ((socket, subs) in sockets) {
                val hits = subs.filter { s ->
                    s.table == c.table && (s.event == "*" || s.event == c.type) && (s.column == null || textOf(row.opt(s.column)) == s.value)
                }
                for ((topic, matched) in hits.groupBy { it.topic }) {
                    // The columns array here is always empty and commit_timestamp is the send
                    // time, whereas Supabase Realtime lists the table's columns and stamps the
                    // commit.
                    val data = JSONObject().put("schema", "public").put("table", c.table).put("commit_timestamp", stamp)
                        .put("type", c.type).put("columns", JSONArray()).put("errors", JSONObject.NULL)
                    c.record?.let { data.put("record", it) }
                    c.oldRecord?.let { data.put("old_record", it) }
                    socket.send(JSONObject().put("topic", topic).put("event", "postgres_changes")
                        .put("payload", JSONObject().put("ids", JSONArray(matched.map { it.id })).put("data", data))
                        .put("ref", JSONObject.NULL).toString())
                }
            }
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[webSocket] = emptyList()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try {
                JSONObject(text)
            } catch (e: Exception) {
                return
            }
            val topic = frame.optString("topic")
            val ref = frame.opt("ref") ?: JSONObject.NULL
            // An access_token frame is ignored, so a token sent after the join is never checked,
            // unlike Supabase Realtime.
            when (frame.optString("event")) {
                "heartbeat" -> reply(webSocket, topic, ref, "ok", JSONObject())
                "phx_join" -> join(webSocket, topic, ref, frame.optJSONObject("payload") ?: JSONObject())
                "phx_leave" -> {
                    sockets.computeIfPresent(webSocket) { _, subs -> subs.filter { it.topic != topic } }
                    reply(webSocket, topic, ref, "ok", JSONObject())
                }
                "access_token" -> Unit
                else -> reply(webSocket, topic, ref, "error", JSONObject().put("reason", "unknown event"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    /** Replaces the socket's subscriptions under [topic] with the join's postgres_changes entries. */
    private fun join(socket: WebSocket, topic: String, ref: Any, payload: JSONObject) {
        val token = payload.optString("access_token", "")
        if (token.count { it == '.' } == 2 && BackendStub.auth.verify(token) == null) {
            reply(socket, topic, ref, "error", JSONObject().put("reason", "Invalid token"))
            return
        }
        val wanted = payload.optJSONObject("config")?.optJSONArray("postgres_changes") ?: JSONArray()
        val subs = ArrayList<Subscription>()
        val answer = JSONArray()
        for (i in 0 until wanted.length()) {
            val w = wanted.optJSONObject(i) ?: continue
            val table = w.optString("table")
            val event = w.optString("event", "*").uppercase()
            val filter = w.optString("filter", "")
            val known = try {
                BackendStub.db.table(table)
            } catch (e: StubError) {
                null
            }
            // Only eq filters pass; Supabase Realtime also accepts neq, lt, lte, gt, gte and in.
            val parsed = Regex("^([a-z_]+)=eq\\.(.*)$").find(filter)
            if (known == null || event !in setOf("*", "INSERT", "UPDATE", "DELETE") || (filter.isNotEmpty() && parsed == null) ||
                (parsed != null && parsed.groupValues[1] !in known.columns)
            ) {
                reply(socket, topic, ref, "error", JSONObject().put("reason", "Invalid postgres_changes entry: $w"))
                return
            }
            val id = synchronized(this) { nextId++ }
            subs += Subscription(topic, id, table, event, parsed?.groupValues?.get(1), parsed?.groupValues?.get(2))
            answer.put(JSONObject(w.toString()).put("id", id))
        }
        sockets.computeIfPresent(socket) { _, old -> old.filter { it.topic != topic } + subs }
        reply(socket, topic, ref, "ok", JSONObject().put("postgres_changes", answer))
    }

    private fun reply(socket: WebSocket, topic: String, ref: Any, status: String, response: JSONObject) {
        socket.send(JSONObject().put("topic", topic).put("event", "phx_reply")
            .put("payload", JSONObject().put("status", status).put("response", response)).put("ref", ref).toString())
    }
}
