// Stand-in for the backend's plan and billing rules: each workspace's plan worked out from the stand-in's
// own data and clock (the get_workspace_plan envelope that util/PlanStatus.kt parses), and the gates that
// refuse a write past the plan's state or limits with its PLAN_* code, as the server's triggers would.
package com.example.stubs

import org.json.JSONArray
import org.json.JSONObject

internal object Plans {
    const val DAY_MS = 86_400_000L
    private const val GIB = 1024L * 1024 * 1024

    /** Free trial length (PlanCatalog: "Free plan (7-day trial)"); locked workspaces and grace both last 7 days. */
    const val TRIAL_DAYS = 7L

    private class Tier(val maxMembers: Int?, val maxClients: Int?, val storageBytes: Long?)

    // The paid tiers follow PlanCatalog.fallbackProducts. The code states no free limits beyond
    // "paid plans have unlimited clients", so the stand-in's free tier is its own choice.
    private val tiers = mapOf(
        "free" to Tier(3, 1, 1 * GIB),
        "p5" to Tier(5, null, 20 * GIB),
        "p15" to Tier(15, null, 60 * GIB),
        "p25" to Tier(25, null, 120 * GIB),
        "unlimited" to Tier(null, null, null),
    )

    private val products = listOf(
        arrayOf<Any>("lumivox_p5_3m", "p5", 3, 890_000L, 900_000L),
        arrayOf<Any>("lumivox_p5_6m", "p5", 6, 1_590_000L, 1_800_000L),
        arrayOf<Any>("lumivox_p5_12m", "p5", 12, 2_890_000L, 3_600_000L),
        arrayOf<Any>("lumivox_p15_6m", "p15", 6, 3_990_000L, 4_500_000L),
        arrayOf<Any>("lumivox_p15_12m", "p15", 12, 7_190_000L, 9_000_000L),
        arrayOf<Any>("lumivox_p25_6m", "p25", 6, 5_390_000L, 6_000_000L),
        arrayOf<Any>("lumivox_p25_12m", "p25", 12, 9_590_000L, 12_000_000L),
    )

    class Plan(
        val planId: String,
        val state: String,
        val maxMembers: Int?,
        val maxClients: Int?,
        val storageBytes: Long?,
        val expiresAt: Long?,
        val graceUntil: Long?,
        val trialEndsAt: Long?,
        val deleteAt: Long?,
    )

    /** A new workspace's plan row: the free plan's trial, from now. */
    fun startTrial(tx: Tx, ws: String): JSONObject {
        val now = BackendStub.now()
        val row = JSONObject().put("workspace_code", ws).put("plan_id", "free")
            .put("trial_ends_at", now + TRIAL_DAYS * DAY_MS).put("created_at", now)
        tx.store(tx.db.table("workspace_plans"), row, null)
        return row
    }

    /** The plan of [ws] now; a workspace seen for the first time starts its trial. */
    fun of(tx: Tx, ws: String): Plan {
        val row = tx.db.table("workspace_plans").rows.firstOrNull { norm(it.opt("workspace_code")) == ws } ?: startTrial(tx, ws)
        val now = BackendStub.now()
        val planId = textOf(row.opt("plan_id")) ?: "free"
        val tier = tiers[planId] ?: tiers.getValue("free")
        fun limit(column: String, default: Long?): Long? =
            if (row.has(column)) textOf(row.opt(column))?.toLongOrNull() else default
        val maxMembers = limit("max_members", tier.maxMembers?.toLong())?.toInt()
        val maxClients = limit("max_clients", tier.maxClients?.toLong())?.toInt()
        val storage = limit("storage_bytes", tier.storageBytes)
        val trialEnds = msOf(row.opt("trial_ends_at"))
        val expires = msOf(row.opt("expires_at"))
        if (row.optBoolean("exempt", false)) {
            return Plan(planId, "exempt", maxMembers, maxClients, storage, expires, null, trialEnds, null)
        }
        if (planId == "free") {
            val end = trialEnds ?: 0L
            return if (now < end) Plan(planId, "trial", maxMembers, maxClients, storage, null, null, end, null)
            else Plan(planId, "locked", maxMembers, maxClients, storage, null, null, end, end + TRIAL_DAYS * DAY_MS)
        }
        if (expires == null) return Plan(planId, "active", maxMembers, maxClients, storage, null, null, trialEnds, null)
        val grace = expires + TRIAL_DAYS * DAY_MS
        val state = when {
            now < expires -> "active"
            now < grace -> "grace"
            else -> "readonly"
        }
        return Plan(planId, state, maxMembers, maxClients, storage, expires, grace, trialEnds, null)
    }

    fun members(db: StubDatabase, ws: String): List<String> =
        db.table("users").rows.filter { norm(it.opt("workspace_code")) == ws }.mapNotNull { norm(it.opt("email")) }

    /** Unused invites to people not yet in the workspace: each holds a seat. */
    fun pendingInvites(db: StubDatabase, ws: String): Int {
        val members = members(db, ws).toSet()
        return db.table("workspace_invites").rows.count {
            norm(it.opt("workspace_code")) == ws && textOf(it.opt("used_at")) == null && norm(it.opt("email")) !in members
        }
    }

    fun clients(db: StubDatabase, ws: String): Int = db.table("clients").rows.count { norm(it.opt("workspace_code")) == ws }

    /** The get_workspace_plan envelope for the caller's workspace. */
    fun envelope(tx: Tx, a: Access): JSONObject {
        val ws = a.ws ?: return JSONObject().put("ok", false).put("reason", "no_workspace")
        val p = of(tx, ws)
        val db = tx.db
        fun iso(ms: Long?): Any = ms?.let { isoTime(it) } ?: JSONObject.NULL
        val list = JSONArray()
        for (pr in products) {
            val tier = tiers.getValue(pr[1] as String)
            list.put(JSONObject().put("product_id", pr[0]).put("plan_id", pr[1]).put("months", pr[2]).put("price_toman", pr[3])
                .put("list_price_toman", pr[4]).put("max_members", tier.maxMembers).put("max_clients", JSONObject.NULL)
                .put("storage_bytes", tier.storageBytes))
        }
        return JSONObject().put("ok", true).put("server_time", isoTime(BackendStub.now())).put("workspace_code", ws)
            .put("plan_id", p.planId).put("state", p.state)
            .put("max_members", p.maxMembers ?: JSONObject.NULL).put("max_clients", p.maxClients ?: JSONObject.NULL)
            .put("storage_bytes", p.storageBytes ?: JSONObject.NULL)
            .put("expires_at", iso(p.expiresAt)).put("grace_until", iso(p.graceUntil))
            .put("trial_ends_at", iso(p.trialEndsAt)).put("delete_at", iso(p.deleteAt))
            .put("members", members(db, ws).size).put("pending_invites", pendingInvites(db, ws))
            .put("clients", clients(db, ws)).put("storage_used", BackendStub.storage.bytesUnder(ws))
            .put("products", list).put("role", a.role ?: "")
    }

    /**
     * Refuses a write to a workspace table past its plan: locked refuses every write, read-only
     * every new row; new clients, invites and members must fit the plan's limits.
     */
    fun gate(tx: Tx, t: Table, row: JSONObject, old: JSONObject?) {
        if (t.name !in setOf("users", "tasks", "media_files", "clients", "polls", "workspace_invites")) return
        val ws = norm(row.opt("workspace_code")) ?: return
        val p = of(tx, ws)
        if (p.state == "exempt") return
        if (p.state == "locked") throw refusal("PLAN_LOCKED")
        val isNew = old == null || norm(old.opt("workspace_code")) != ws
        if (!isNew) return
        if (p.state == "readonly") throw refusal("PLAN_READONLY")
        val db = tx.db
        val email = norm(row.opt("email"))
        val members = members(db, ws)
        val seatsFull = p.maxMembers != null && members.size + pendingInvites(db, ws) >= p.maxMembers
        when (t.name) {
            "clients" -> if (p.maxClients != null && clients(db, ws) >= p.maxClients) throw refusal("PLAN_LIMIT_CLIENTS")
            "workspace_invites" -> if (textOf(row.opt("used_at")) == null && email !in members && seatsFull) throw refusal("PLAN_LIMIT_MEMBERS")
            "users" -> {
                // A member who comes with an unused invite takes the seat that invite already holds.
                val invited = db.table("workspace_invites").rows.any {
                    norm(it.opt("workspace_code")) == ws && norm(it.opt("email")) == email && textOf(it.opt("used_at")) == null
                }
                if (!invited && seatsFull) throw refusal("PLAN_LIMIT_MEMBERS")
            }
        }
    }

    /** Refuses an upload of [size] bytes into [ws] past its plan. */
    fun gateUpload(tx: Tx, ws: String, size: Long) {
        val p = of(tx, ws)
        when {
            p.state == "exempt" -> return
            p.state == "locked" -> throw refusal("PLAN_LOCKED")
            p.state == "readonly" -> throw refusal("PLAN_READONLY")
            p.storageBytes != null && BackendStub.storage.bytesUnder(ws) + size > p.storageBytes -> throw refusal("PLAN_LIMIT_STORAGE")
        }
    }

    /** What a RAISE EXCEPTION 'PLAN_…' gives through PostgREST. */
    fun refusal(code: String): StubError = pgError(400, "P0001", code)

    /** Epoch ms from a number or an ISO-8601 text. */
    fun msOf(v: Any?): Long? = when (v) {
        null, JSONObject.NULL -> null
        is Number -> v.toLong()
        else -> try {
            java.time.OffsetDateTime.parse(v.toString()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            v.toString().toLongOrNull()
        }
    }
}
