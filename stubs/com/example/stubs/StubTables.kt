// Stand-in for the backend's database and its PostgREST API under /rest/v1/<table>: the fourteen tables
// the app reads and writes, kept in memory, with eq./in. filters, select, order, POST as an upsert on
// each table's key (object or array bodies), PATCH and DELETE, and row rules that keep every caller to
// its own workspace (what the backend's row-level security does). Every change is handed to realtime.
package com.example.stubs

import java.net.URLDecoder
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

internal class Table(val name: String, val key: List<String>, val columns: Set<String>) {
    val rows = ArrayList<JSONObject>()

    fun requireColumn(column: String) {
        if (column !in columns) throw pgError(400, "42703", "column $name.$column does not exist")
    }

    fun findByKey(row: JSONObject): JSONObject? = rows.firstOrNull { r -> key.all { textOf(r.opt(it)) == textOf(row.opt(it)) } }

    fun where(column: String, value: String?): List<JSONObject> = rows.filter { textOf(it.opt(column)) == value }
}

/** One row change, as realtime reports it. */
internal class Change(val table: String, val type: String, val record: JSONObject?, val oldRecord: JSONObject?)

internal class StubDatabase {
    private val tables: Map<String, Table> = listOf(
        Table("users", listOf("email"), setOf("email", "display_name", "profile_photo_url", "is_verified", "workspace_code", "role", "is_blocked")),
        Table("tasks", listOf("id"), setOf("id", "workspace_code", "title", "description", "status", "jalali_date", "creator_email",
            "assigned_email", "shared", "timestamp", "client_tag")),
        Table("media_files", listOf("id"), setOf("id", "workspace_code", "url", "type", "title", "uploader_email", "timestamp", "likes",
            "comments", "client_tag")),
        Table("chats", listOf("id"), setOf("id", "sender_email", "receiver_email", "message_text", "timestamp", "approvals", "disapprovals")),
        Table("clients", listOf("client_code"), setOf("client_code", "client_name", "workspace_code", "is_blocked")),
        Table("notifications", listOf("id"), setOf("id", "workspace_code", "title", "message", "timestamp", "type")),
        Table("chat_groups", listOf("groupid"), setOf("groupid", "groupname", "creatoremail", "createdat")),
        Table("group_members", listOf("groupid", "useremail"), setOf("groupid", "useremail", "joinedat", "role")),
        Table("text_messages", listOf("messageid"), setOf("messageid", "senderemail", "groupid", "receiveremail", "messagetext", "timestamp",
            "isread", "replytosender", "replytotext")),
        Table("polls", listOf("poll_id"), setOf("poll_id", "creator_email", "topic", "approvals", "disapprovals", "timestamp", "workspace_code")),
        Table("message_reactions", listOf("message_id", "user_email"), setOf("id", "message_id", "message_source", "user_email", "emoji",
            "workspace_code", "created_at")),
        Table("workspace_invites", listOf("workspace_code", "email"), setOf("workspace_code", "email", "role", "used_at", "created_at")),
        // The stand-in's own plan record: times are epoch ms; a limit column, when present, replaces the plan's.
        Table("workspace_plans", listOf("workspace_code"), setOf("workspace_code", "plan_id", "trial_ends_at", "expires_at", "exempt",
            "max_members", "max_clients", "storage_bytes", "created_at")),
        Table("workspaces", listOf("code"), setOf("code", "owner_email", "created_at")),
    ).associateBy { it.name }

    fun table(name: String): Table = tables[name] ?: throw pgError(404, "42P01", "relation \"public.$name\" does not exist")

    fun clear() = tables.values.forEach { it.rows.clear() }

    /**
     * Runs [block] under the data lock as one transaction: if it throws, every table returns to
     * where it was and nothing is broadcast; else its changes go out on realtime.
     */
    fun <T> transaction(block: (Tx) -> T): T = synchronized(BackendStub.lock) {
        val snapshot = tables.mapValues { ArrayList(it.value.rows) }
        val tx = Tx(this)
        try {
            val result = block(tx)
            BackendStub.realtime.broadcast(tx.changes)
            result
        } catch (e: Throwable) {
            snapshot.forEach { (name, rows) -> tables.getValue(name).rows.apply { clear(); addAll(rows) } }
            throw e
        }
    }
}

/** Writes inside a transaction. Stored rows are never changed in place, so a snapshot can restore them. */
internal class Tx(val db: StubDatabase) {
    val changes = ArrayList<Change>()

    /** POST: inserts [row], or merges it into the row with the same key; row rules and plan gates apply. */
    fun upsert(t: Table, row: JSONObject, access: Access, ignoreDuplicates: Boolean = false) {
        val given = JSONObject()
        for (k in row.keys().asSequence()) {
            if (k !in t.columns) throw pgError(400, "PGRST204", "Could not find the '$k' column of '${t.name}' in the schema cache")
            given.put(k, row.get(k))
        }
        if (t.name == "users") textOf(given.opt("email"))?.let { given.put("email", it.trim().lowercase()) }
        for (k in t.key) {
            if (textOf(given.opt(k)) == null) {
                throw pgError(400, "23502", "null value in column \"$k\" of relation \"${t.name}\" violates not-null constraint")
            }
        }
        val old = t.findByKey(given)
        if (old != null && ignoreDuplicates) return
        val merged = JSONObject(old?.toString() ?: "{}")
        for (k in given.keys().asSequence()) merged.put(k, given.get(k))
        write(t, merged, old, access)
    }

    /** PATCH of one row the caller can see. */
    fun update(t: Table, old: JSONObject, patch: JSONObject, access: Access) {
        val merged = JSONObject(old.toString())
        for (k in patch.keys().asSequence()) {
            if (k !in t.columns) throw pgError(400, "PGRST204", "Could not find the '$k' column of '${t.name}' in the schema cache")
            merged.put(k, patch.get(k))
        }
        val clash = t.findByKey(merged)
        if (clash != null && clash !== old) {
            throw pgError(409, "23505", "duplicate key value violates unique constraint \"${t.name}_pkey\"")
        }
        write(t, merged, old, access)
    }

    private fun write(t: Table, row: JSONObject, old: JSONObject?, access: Access) {
        if (access.service) {
            store(t, row, old)
            return
        }
        val claim = Rules.checkWrite(this, t, row, old, access)
        Plans.gate(this, t, row, old)
        store(t, row, old)
        // An invite taken up by this write is marked used only after the plan gate has counted it.
        if (claim != null) store(db.table("workspace_invites"), JSONObject(claim.toString()).put("used_at", BackendStub.now()), claim)
    }

    /** Puts [row] in place of [old] (or adds it) with no checks, and records the change. */
    fun store(t: Table, row: JSONObject, old: JSONObject?) {
        val i = if (old == null) -1 else t.rows.indexOfFirst { it === old }
        if (i < 0) {
            t.rows.add(row)
            changes += Change(t.name, "INSERT", row, null)
        } else {
            t.rows[i] = row
            changes += Change(t.name, "UPDATE", row, old)
        }
    }

    fun delete(t: Table, rows: List<JSONObject>) {
        for (r in rows) {
            if (t.rows.removeIf { it === r }) changes += Change(t.name, "DELETE", null, r)
        }
    }
}

/** The row rules: who sees which rows, and who may write or delete them. */
internal object Rules {
    private fun denied(t: Table) = pgError(403, "42501", "new row violates row-level security policy for table \"${t.name}\"")

    /** The workspace of each user, by lowercased email. */
    fun workspaceOf(db: StubDatabase): Map<String, String?> =
        db.table("users").rows.mapNotNull { r -> norm(r.opt("email"))?.let { it to norm(r.opt("workspace_code")) } }.toMap()

    fun visible(db: StubDatabase, t: Table, row: JSONObject, a: Access, wsOf: Map<String, String?> = workspaceOf(db)): Boolean {
        if (a.service) return true
        val ws = a.ws
        // A portal client reads its workspace's tasks, media and notifications, and its own client row.
        if (a.client != null) return when (t.name) {
            "tasks", "media_files", "notifications" -> norm(row.opt("workspace_code")) == ws
            "clients" -> textOf(row.opt("client_code")) == a.client
            else -> false
        }
        val me = a.email?.takeUnless { a.blocked } ?: return false
        fun inWs(email: Any?) = ws != null && wsOf[norm(email)] == ws
        fun own(column: String) = ws != null && norm(row.opt(column)) == ws
        return when (t.name) {
            "users" -> norm(row.opt("email")) == me || own("workspace_code")
            "workspace_invites" -> norm(row.opt("email")) == me || own("workspace_code")
            "workspaces" -> own("code")
            // Chats, messages and groups carry no workspace: they belong to their people's workspace.
            "chats" -> norm(row.opt("sender_email")) == me || norm(row.opt("receiver_email")) == me ||
                inWs(row.opt("sender_email")) || inWs(row.opt("receiver_email"))
            "text_messages" -> norm(row.opt("senderemail")) == me || inWs(row.opt("senderemail"))
            "chat_groups" -> norm(row.opt("creatoremail")) == me || inWs(row.opt("creatoremail"))
            "group_members" -> norm(row.opt("useremail")) == me || inWs(row.opt("useremail")) ||
                db.table("chat_groups").where("groupid", textOf(row.opt("groupid"))).any { visible(db, db.table("chat_groups"), it, a, wsOf) }
            else -> own("workspace_code")
        }
    }

    /**
     * Refuses a write the caller may not make. Returns the invite that a user's own row takes up
     * when it enters a workspace (the write then marks it used), else null.
     */
    fun checkWrite(tx: Tx, t: Table, row: JSONObject, old: JSONObject?, a: Access): JSONObject? {
        val db = tx.db
        if (a.email == null) throw pgError(401, "42501", "permission denied for table ${t.name}")
        if (old != null && !visible(db, t, old, a)) throw denied(t)
        when (t.name) {
            "workspaces", "workspace_plans" -> if (!a.owner) throw denied(t)
            "users" -> return checkUser(db, t, row, old, a)
            "workspace_invites" -> if (!a.isAdmin || norm(row.opt("workspace_code")) != a.ws) throw denied(t)
            "group_members" -> {
                val groups = db.table("chat_groups")
                if (groups.where("groupid", textOf(row.opt("groupid"))).none { visible(db, groups, it, a) }) throw denied(t)
            }
            else -> if (!visible(db, t, row, a)) throw denied(t)
        }
        return null
    }

    /**
     * A user writes their own row (role and blocked flag stay the server's unless they are an
     * admin); entering another workspace takes an unused invite there, whose role it gets. An
     * admin writes the rows of their own workspace.
     */
    private fun checkUser(db: StubDatabase, t: Table, row: JSONObject, old: JSONObject?, a: Access): JSONObject? {
        val newWs = norm(row.opt("workspace_code"))
        if (norm(row.opt("email")) != a.email) {
            if (!a.isAdmin || newWs != a.ws) throw denied(t)
            return null
        }
        if (newWs != null && newWs != a.ws) {
            val invite = db.table("workspace_invites").rows.firstOrNull {
                norm(it.opt("workspace_code")) == newWs && norm(it.opt("email")) == a.email && textOf(it.opt("used_at")) == null
            } ?: throw denied(t)
            row.put("role", roleOf(invite.opt("role"))).put("is_blocked", false)
            return invite
        }
        if (!a.isAdmin && old != null) {
            row.put("role", old.opt("role") ?: JSONObject.NULL).put("is_blocked", old.opt("is_blocked") ?: false)
        }
        return null
    }

    fun mayDelete(db: StubDatabase, t: Table, row: JSONObject, a: Access): Boolean {
        if (a.owner) return true
        if (!visible(db, t, row, a)) return false
        return when (t.name) {
            "users", "workspace_invites" -> norm(row.opt("email")) == a.email || a.isAdmin
            "workspaces", "workspace_plans" -> false
            else -> true
        }
    }
}

/** A parsed PostgREST query string. */
internal class Query(
    val filters: List<Triple<String, String, List<String>>>,
    val select: List<String>?,
    val order: List<Pair<String, Boolean>>,
    val limit: Int?,
    val offset: Int,
) {
    fun matches(row: JSONObject): Boolean = filters.all { (column, op, values) ->
        val v = textOf(row.opt(column))
        when (op) {
            "eq" -> v == values[0]
            else -> v != null && v in values
        }
    }

    companion object {
        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

        fun parse(t: Table, encodedQuery: String?): Query {
            val filters = ArrayList<Triple<String, String, List<String>>>()
            var select: List<String>? = null
            val order = ArrayList<Pair<String, Boolean>>()
            var limit: Int? = null
            var offset = 0
            for (part in encodedQuery.orEmpty().split('&').filter { it.isNotEmpty() }) {
                val name = decode(part.substringBefore('='))
                val raw = part.substringAfter('=', "")
                when (name) {
                    "select" -> select = decode(raw).split(',').map { it.trim() }.filter { it.isNotEmpty() }
                        .takeUnless { it == listOf("*") }?.onEach { t.requireColumn(it) }
                    "order" -> decode(raw).split(',').filter { it.isNotBlank() }.forEach { term ->
                        val bits = term.trim().split('.')
                        t.requireColumn(bits[0])
                        order += bits[0] to (bits.getOrNull(1) != "desc")
                    }
                    "on_conflict", "columns" -> decode(raw).split(',').forEach { t.requireColumn(it.trim()) }
                    "limit" -> limit = decode(raw).toIntOrNull()
                    "offset" -> offset = decode(raw).toIntOrNull() ?: 0
                    else -> {
                        t.requireColumn(name)
                        val op = raw.substringBefore('.')
                        val arg = raw.substringAfter('.', "")
                        filters += when (op) {
                            "eq" -> Triple(name, op, listOf(decode(arg)))
                            "in" -> {
                                // Commas and parentheses are literal; each value is URL-encoded on its own.
                                val inner = arg.removePrefix("(").removePrefix("%28").removeSuffix(")").removeSuffix("%29")
                                Triple(name, op, inner.split(',').filter { it.isNotEmpty() }.map { decode(it).removeSurrounding("\"") })
                            }
                            else -> throw pgError(400, "PGRST100", "unsupported operator \"$op\" in \"$name=$raw\"")
                        }
                    }
                }
            }
            return Query(filters, select, order, limit, offset)
        }
    }
}

/** The /rest/v1/<table> endpoint. */
internal object StubRest {
    fun handle(request: RecordedRequest, url: HttpUrl, tableName: String): MockResponse {
        val db = BackendStub.db
        val t = db.table(tableName)
        val q = Query.parse(t, url.encodedQuery)
        val a = BackendStub.auth.access(request)
        if (request.method != "GET" && a.email == null) throw pgError(401, "42501", "permission denied for table ${t.name}")
        return when (request.method) {
            "GET" -> synchronized(BackendStub.lock) { jsonResponse(200, JSONArray(read(db, t, q, a))) }
            "POST" -> {
                val rows = bodyRows(bodyText(request))
                val ignore = request.getHeader("Prefer").orEmpty().contains("resolution=ignore-duplicates")
                db.transaction { tx -> rows.forEach { tx.upsert(t, it, a, ignore) } }
                jsonResponse(201, null)
            }
            "PATCH" -> {
                val patch = bodyObject(bodyText(request))
                db.transaction { tx ->
                    val wsOf = Rules.workspaceOf(db)
                    t.rows.filter { q.matches(it) && Rules.visible(db, t, it, a, wsOf) }.forEach { tx.update(t, it, patch, a) }
                }
                jsonResponse(204, null)
            }
            "DELETE" -> {
                db.transaction { tx -> tx.delete(t, t.rows.filter { q.matches(it) && Rules.mayDelete(db, t, it, a) }) }
                jsonResponse(204, null)
            }
            else -> throw pgError(405, "PGRST117", "Unsupported HTTP method: ${request.method}")
        }
    }

    /**
     * The rows a GET returns. An anonymous caller reads nothing but a client looked up by its
     * code (the client portal's login), and a portal client what [Rules.visible] gives it.
     */
    private fun read(db: StubDatabase, t: Table, q: Query, a: Access): List<JSONObject> {
        val wsOf = Rules.workspaceOf(db)
        val portalLookup = a.email == null && t.name == "clients" && q.filters.any { it.first == "client_code" && it.second == "eq" }
        var rows = t.rows.filter { q.matches(it) && (portalLookup || Rules.visible(db, t, it, a, wsOf)) }
        for ((column, asc) in q.order.reversed()) rows = rows.sortedWith { x, y -> compareColumn(x.opt(column), y.opt(column), asc) }
        rows = rows.drop(q.offset).let { r -> q.limit?.let { r.take(it) } ?: r }
        val select = q.select ?: return rows
        return rows.map { r -> JSONObject().also { out -> select.forEach { c -> if (r.has(c)) out.put(c, r.get(c)) } } }
    }

    /** Numbers by value, anything else as text; nulls last ascending, first descending (as Postgres). */
    private fun compareColumn(x: Any?, y: Any?, asc: Boolean): Int {
        val a = textOf(x)
        val b = textOf(y)
        if (a == null || b == null) return if (a == b) 0 else if ((a == null) == asc) 1 else -1
        val c = if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else a.compareTo(b)
        return if (asc) c else -c
    }
}
