// Stand-in for the backend's SQL functions called as /rest/v1/rpc/<name>: workspace names, creation and
// membership from invites, the plan envelope, app owners, member and client blocking, client-code
// rotation, and the client portal's likes, comments and media signing. Each works on the stand-in's tables.
package com.example.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each function is dispatched by name from handle, takes its arguments from the JSON body and
 * answers 200 with its result. Writes run inside db.transaction, so a thrown StubError restores
 * every table. Refusals that belong in the answer come back as reason fields rather than errors,
 * while missing sign-in, a non-owner listing and portal signing problems are thrown as pgError.
 */
internal object StubRpc {
    /** Lowercase letters, digits and '-', 4 to 30 characters, no '-' at either end, no "--". */
    private val NAME_FORMAT = Regex("^[a-z0-9][a-z0-9-]{2,28}[a-z0-9]$")
    private val RESERVED = setOf("admin", "administrator", "api", "app", "auth", "default", "help", "lumivox", "owner",
        "public", "realtime", "rest", "root", "storage", "support", "system", "www")

    // Portal clients may like or comment this many times a minute.
    private const val PORTAL_ACTIONS_PER_MINUTE = 20
    private val portalActions = HashMap<String, ArrayDeque<Long>>()

    private val db get() = BackendStub.db

    fun clear() = portalActions.clear()

    fun handle(name: String, a: Access, body: String): MockResponse {
        // PostgREST chooses the function by the names of the body's keys and answers 404 PGRST202
        // when a key names no parameter or a parameter without a default is left out. Here extra
        // keys are ignored, and a missing argument simply reads as null, empty or false.
        val p = bodyObject(body)
        fun user() {
            if (a.email == null) throw pgError(401, "42501", "permission denied for function $name")
        }
        val result: Any = when (name) {
            "check_workspace_name" -> synchronized(BackendStub.lock) { checkName(norm(p.opt("p_code")).orEmpty()) }
            "create_my_workspace" -> { user(); createMyWorkspace(a, p) }
            "claim_workspace_membership" -> { user(); claim(a, norm(p.opt("p_workspace_code")).orEmpty()) }
            "can_join_workspace" -> synchronized(BackendStub.lock) { canJoin(norm(p.opt("p_email")), norm(p.opt("p_workspace_code"))) }
            "owner_create_workspace" -> { user(); ownerCreateWorkspace(a, p) }
            "get_workspace_plan" -> { user(); db.transaction { tx -> Plans.envelope(tx, a) } }
            "is_app_owner" -> a.email != null && a.owner
            "is_owner_email" -> norm(p.opt("p_email")) in BackendStub.ownerEmails
            "owner_emails" -> JSONArray(BackendStub.ownerEmails.sorted().map { JSONObject().put("email", it) })
            "list_all_workspaces" -> { user(); listAllWorkspaces(a) }
            "rotate_client_code" -> { user(); rotateClientCode(a, p) }
            "set_client_blocked" -> { user(); setClientBlocked(a, p) }
            "set_member_blocked" -> { user(); setMemberBlocked(a, p) }
            "toggle_client_media_like" -> toggleLike(p)
            "add_client_media_comment" -> addComment(p)
            "sign_portal_media" -> signPortalMedia(p)
            else -> throw pgError(404, "PGRST202", "Could not find the function public.$name in the schema cache")
        }
        return jsonResponse(200, result)
    }

    private fun ok(reason: String = "") = JSONObject().put("ok", reason.isEmpty()).put("reason", reason)

    /** Null when [code] is free to take, else the reason. */
    private fun nameProblem(code: String): String? = when {
        !NAME_FORMAT.matches(code) || "--" in code -> "format"
        code in RESERVED -> "reserved"
        db.table("workspaces").rows.any { norm(it.opt("code")) == code } -> "name_taken"
        else -> null
    }

    private fun checkName(code: String): JSONObject {
        val problem = nameProblem(code)
        return JSONObject().put("available", problem == null).put("reason", problem ?: JSONObject.NULL)
    }

    private fun workspaceExists(code: String?) = code != null && db.table("workspaces").rows.any { norm(it.opt("code")) == code }

    private fun userRow(email: String?) = db.table("users").rows.firstOrNull { norm(it.opt("email")) == email }

    private fun unusedInvite(ws: String?, email: String?) = db.table("workspace_invites").rows.firstOrNull {
        norm(it.opt("workspace_code")) == ws && norm(it.opt("email")) == email && textOf(it.opt("used_at")) == null
    }

    private fun newWorkspace(tx: Tx, code: String, ownerEmail: String) {
        tx.store(db.table("workspaces"), JSONObject().put("code", code).put("owner_email", ownerEmail).put("created_at", BackendStub.now()), null)
        Plans.startTrial(tx, code)
    }

    /** The caller founds a workspace on the free trial and becomes its admin; one workspace per account. */
    private fun createMyWorkspace(a: Access, p: JSONObject): JSONObject = db.transaction { tx ->
        val code = norm(p.opt("p_code")).orEmpty()
        nameProblem(code)?.let { return@transaction ok(it).put("trial", false) }
        if (workspaceExists(a.ws)) return@transaction ok("already_member").put("trial", false)
        newWorkspace(tx, code, a.email!!)
        val old = userRow(a.email)
        val row = JSONObject(old?.toString() ?: "{}").put("email", a.email).put("workspace_code", code).put("role", "ADMIN")
            .put("is_blocked", false).put("is_verified", true)
            .put("display_name", p.optString("p_display_name", "").trim().ifEmpty { old?.optString("display_name").orEmpty() })
            .put("profile_photo_url", p.optString("p_avatar", ""))
        tx.store(db.table("users"), row, old)
        ok().put("trial", true)
    }

    /**
     * A member of the workspace is let in with their role (unless blocked); anyone else needs an
     * unused invite there, which makes them a member with its role.
     */
    private fun claim(a: Access, code: String): JSONObject {
        fun answer(allowed: Boolean, role: String, reason: String) =
            JSONObject().put("allowed", allowed).put("role", role).put("reason", reason)
        return try {
            db.transaction { tx ->
                if (!workspaceExists(code)) return@transaction answer(false, "GUEST", "not_found")
                val row = userRow(a.email)
                if (row != null && norm(row.opt("workspace_code")) == code) {
                    val role = roleOf(row.opt("role"))
                    return@transaction if (row.optBoolean("is_blocked", false)) answer(false, role, "blocked") else answer(true, role, "")
                }
                val invite = unusedInvite(code, a.email) ?: return@transaction answer(false, "GUEST", "not_invited")
                val role = roleOf(invite.opt("role"))
                val entered = JSONObject(row?.toString() ?: "{}").put("email", a.email).put("workspace_code", code).put("role", role)
                    .put("is_blocked", false).put("is_verified", true)
                if (!entered.has("display_name")) entered.put("display_name", a.email!!.substringBefore('@'))
                Plans.gate(tx, db.table("users"), entered, row)
                tx.store(db.table("users"), entered, row)
                tx.store(db.table("workspace_invites"), JSONObject(invite.toString()).put("used_at", BackendStub.now()), invite)
                answer(true, role, "")
            }
        } catch (e: StubError) {
            // A plan refusal (e.g. PLAN_LOCKED) is the reason the claim fails.
            answer(false, "GUEST", (e.body as? JSONObject)?.optString("message").orEmpty())
        }
    }

    /** True when [email] is an unblocked member of the workspace or holds an unused invite to it. */
    private fun canJoin(email: String?, code: String?): Boolean {
        if (email == null || !workspaceExists(code)) return false
        val row = userRow(email)
        if (row != null && norm(row.opt("workspace_code")) == code && !row.optBoolean("is_blocked", false)) return true
        return unusedInvite(code, email) != null
    }

    /**
     * An app owner opens a workspace for someone (on the free trial, when it is new) and invites
     * them with a role; a current member gets the role at once.
     */
    private fun ownerCreateWorkspace(a: Access, p: JSONObject): JSONObject {
        val code = norm(p.opt("p_workspace_code")).orEmpty()
        val email = norm(p.opt("p_email")).orEmpty()
        val role = roleOf(p.opt("p_role"))
        fun answer(reason: String) = ok(reason).put("workspace_code", code).put("email", email).put("role", role)
        if (!a.owner) return answer("not_owner")
        if ('@' !in email) return answer("invalid_email")
        return try {
            db.transaction { tx ->
                if (!workspaceExists(code)) {
                    nameProblem(code)?.let { return@transaction answer(it) }
                    newWorkspace(tx, code, email)
                }
                val member = userRow(email)?.takeIf { norm(it.opt("workspace_code")) == code }
                if (member != null) {
                    val row = JSONObject(member.toString()).put("role", role)
                    Plans.gate(tx, db.table("users"), row, member)
                    tx.store(db.table("users"), row, member)
                } else {
                    val invites = db.table("workspace_invites")
                    val row = JSONObject().put("workspace_code", code).put("email", email).put("role", role).put("created_at", BackendStub.now())
                    val old = invites.findByKey(row)
                    Plans.gate(tx, invites, row, old)
                    tx.store(invites, row, old)
                }
                answer("")
            }
        } catch (e: StubError) {
            answer((e.body as? JSONObject)?.optString("message").orEmpty())
        }
    }

    private fun listAllWorkspaces(a: Access): JSONArray = synchronized(BackendStub.lock) {
        if (!a.owner) throw pgError(403, "42501", "not_owner")
        val codes = (db.table("workspaces").rows.mapNotNull { norm(it.opt("code")) } +
            db.table("users").rows.mapNotNull { norm(it.opt("workspace_code")) }).toSortedSet()
        JSONArray(codes.map { ws ->
            JSONObject().put("workspace_code", ws).put("members", Plans.members(db, ws).size).put("invites", Plans.pendingInvites(db, ws))
        })
    }

    /** The client of the caller's workspace with [code], for an admin; else the refusal reason. */
    private fun adminsClient(a: Access, code: String?): Pair<JSONObject?, String> {
        val client = db.table("clients").rows.firstOrNull { textOf(it.opt("client_code")) == code && norm(it.opt("workspace_code")) == a.ws }
            ?: return null to "not_found"
        return if (a.isAdmin) client to "" else null to "not_admin"
    }

    /** Gives a client a new code, and moves the tasks, media and notifications tagged with the old one. */
    private fun rotateClientCode(a: Access, p: JSONObject): JSONObject = guarded {
        db.transaction { tx ->
            val oldCode = textOf(p.opt("p_old_code"))?.trim()
            val newCode = textOf(p.opt("p_new_code"))?.trim().orEmpty()
            val (client, reason) = adminsClient(a, oldCode)
            if (client == null) return@transaction ok(reason)
            if (newCode.isEmpty() || newCode == oldCode) return@transaction ok("invalid_code")
            if (db.table("clients").rows.any { textOf(it.opt("client_code")) == newCode }) return@transaction ok("taken")
            val clients = db.table("clients")
            val moved = JSONObject(client.toString()).put("client_code", newCode)
            Plans.gate(tx, clients, moved, client)
            tx.store(clients, moved, client)
            for (name in listOf("tasks", "media_files")) {
                val t = db.table(name)
                t.rows.filter { norm(it.opt("workspace_code")) == a.ws && textOf(it.opt("client_tag")) == oldCode }
                    .forEach { tx.store(t, JSONObject(it.toString()).put("client_tag", newCode), it) }
            }
            val notes = db.table("notifications")
            notes.rows.filter { norm(it.opt("workspace_code")) == a.ws && textOf(it.opt("type"))?.substringAfter(':', "") == oldCode }
                .forEach { tx.store(notes, JSONObject(it.toString()).put("type", it.getString("type").substringBefore(':') + ":" + newCode), it) }
            ok().put("new_code", newCode)
        }
    }

    private fun setClientBlocked(a: Access, p: JSONObject): JSONObject = guarded {
        db.transaction { tx ->
            val (client, reason) = adminsClient(a, textOf(p.opt("p_client_code"))?.trim())
            if (client == null) return@transaction ok(reason)
            val clients = db.table("clients")
            val row = JSONObject(client.toString()).put("is_blocked", p.optBoolean("p_blocked", false))
            Plans.gate(tx, clients, row, client)
            tx.store(clients, row, client)
            ok()
        }
    }

    /** An admin blocks or unblocks another member of their workspace. */
    private fun setMemberBlocked(a: Access, p: JSONObject): JSONObject = guarded {
        db.transaction { tx ->
            val email = norm(p.opt("p_email"))
            val member = userRow(email)?.takeIf { a.ws != null && norm(it.opt("workspace_code")) == a.ws }
            when {
                member == null -> ok("not_found")
                !a.isAdmin -> ok("not_admin")
                email == a.email -> ok("self")
                else -> {
                    val users = db.table("users")
                    val row = JSONObject(member.toString()).put("is_blocked", p.optBoolean("p_blocked", false))
                    Plans.gate(tx, users, row, member)
                    tx.store(users, row, member)
                    ok()
                }
            }
        }
    }

    /** A plan refusal becomes the answer's reason. */
    private fun guarded(block: () -> JSONObject): JSONObject = try {
        block()
    } catch (e: StubError) {
        val body = e.body as? JSONObject
        if (body?.optString("code") != "P0001") throw e
        ok(body.optString("message"))
    }

    /** The unblocked client with [code]; null when there is none. */
    fun portalClient(code: String?): JSONObject? =
        db.table("clients").rows.firstOrNull { textOf(it.opt("client_code")) == code && !it.optBoolean("is_blocked", false) }

    /** A media row of the client's workspace tagged for that client: what its portal shows. */
    private fun portalMedia(client: JSONObject, mediaId: String?): JSONObject? = db.table("media_files").rows.firstOrNull {
        textOf(it.opt("id")) == mediaId && norm(it.opt("workspace_code")) == norm(client.opt("workspace_code")) &&
            textOf(it.opt("client_tag")) == textOf(client.opt("client_code"))
    }

    /** Counts one portal action; false when the client is over its rate. */
    private fun underRate(code: String): Boolean {
        val now = BackendStub.now()
        val q = portalActions.getOrPut(code) { ArrayDeque() }
        while (q.isNotEmpty() && q.first() <= now - 60_000) q.removeFirst()
        if (q.size >= PORTAL_ACTIONS_PER_MINUTE) return false
        q.addLast(now)
        return true
    }

    private fun portalAction(p: JSONObject, change: (Tx, JSONObject, JSONObject) -> JSONObject): JSONObject = guarded {
        db.transaction { tx ->
            val code = textOf(p.opt("p_client_code"))?.trim()
            val client = portalClient(code) ?: return@transaction ok("invalid_client").put("rate_limited", false)
            val media = portalMedia(client, textOf(p.opt("p_media_id"))) ?: return@transaction ok("not_found").put("rate_limited", false)
            if (!underRate(code!!)) return@transaction ok("rate_limited").put("rate_limited", true)
            change(tx, client, media).put("rate_limited", false)
        }
    }

    /** Adds or removes the client's code in the media's likes. */
    private fun toggleLike(p: JSONObject): JSONObject = portalAction(p) { tx, client, media ->
        val code = client.getString("client_code")
        val likes = media.optString("likes", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        val liked = if (code in likes) { likes.remove(code); false } else { likes.add(code); true }
        val row = JSONObject(media.toString()).put("likes", likes.joinToString(","))
        val t = db.table("media_files")
        Plans.gate(tx, t, row, media)
        tx.store(t, row, media)
        ok().put("liked_by_me", liked).put("like_count", likes.size)
    }

    /** Appends "clientName|text" to the media's comments. */
    private fun addComment(p: JSONObject): JSONObject = portalAction(p) { tx, client, media ->
        val text = p.optString("p_text", "").replace("|", " ").replace("\n", " ").trim()
        if (text.isEmpty()) return@portalAction ok("empty")
        val from = client.optString("client_name", "").replace("|", " ").replace("\n", " ").trim().ifEmpty { client.getString("client_code") }
        val comments = media.optString("comments", "")
        val row = JSONObject(media.toString()).put("comments", if (comments.isBlank()) "$from|$text" else "$comments|||$from|$text")
        val t = db.table("media_files")
        Plans.gate(tx, t, row, media)
        tx.store(t, row, media)
        ok()
    }

    /** A signed URL for a file in the client's workspace folder, for an unblocked client. */
    private fun signPortalMedia(p: JSONObject): JSONObject {
        val path = p.optString("p_path", "").trimStart('/')
        synchronized(BackendStub.lock) {
            val client = portalClient(textOf(p.opt("p_client_code"))?.trim())
                ?: throw pgError(403, "42501", "invalid or blocked client")
            if (folderOf(path) == null || folderOf(path) != norm(client.opt("workspace_code")) || ".." in path.split('/')) {
                throw pgError(403, "42501", "path outside the client's workspace")
            }
            if (!BackendStub.storage.exists(path)) throw pgError(404, "PGRST116", "Object not found")
            return JSONObject().put("signedURL", BackendStub.storage.signedUrl(path, 3600))
        }
    }
}
