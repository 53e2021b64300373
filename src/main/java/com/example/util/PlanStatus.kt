package com.example.util

import android.util.Log
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

/**
 * The usage & subscription envelope of a workspace plan.
 *
 * Every days-left figure is computed against the server clock (derived from
 * the response's `server_time`), not the raw device clock.
 */
data class PlanStatus(
    val workspaceCode: String,
    val planId: String,
    val state: String,
    val maxMembers: Int?,
    val maxClients: Int?,
    /** Bytes; null = no storage limit. */
    val storageBytes: Long?,
    val expiresAtMs: Long?,
    val graceUntilMs: Long?,
    val members: Int,
    val pendingInvites: Int,
    val clients: Int,
    val storageUsed: Long,
    val products: List<PlanProduct>,
    /** serverTimeMs − deviceClockMs at fetch time. */
    val serverOffsetMs: Long,
    /** Free-trial end. */
    val trialEndsAtMs: Long? = null,
    /** When the workspace data is scheduled for deletion. */
    val deleteAtMs: Long? = null,
    /** The signed-in user's role in this workspace. */
    val role: String = "",
) {
    /** Current time as the server sees it. */
    fun serverNow(): Long = System.currentTimeMillis() + serverOffsetMs

    /**
     * Whole days until [expiresAtMs], rounded up (45 days 10 hours left → 46).
     * Past dates surface as 0, never a negative count.
     */
    fun daysLeft(): Int? {
        val end = expiresAtMs ?: return null
        val ms = end - serverNow()
        if (ms <= 0) return 0
        // Ceiling division: 1 ms left still counts as 1 day, and exactly 1 day left is 1, not 2.
        return ((ms + DAY_MS - 1) / DAY_MS).toInt()
    }

    /** Days left inside the grace window, rounded up. */
    fun graceDaysLeft(): Int? {
        val end = graceUntilMs ?: return null
        val ms = end - serverNow()
        if (ms <= 0) return 0
        return ((ms + DAY_MS - 1) / DAY_MS).toInt()
    }

    /** Days left in the free trial, rounded up (0 = ended). */
    fun trialDaysLeft(): Int? = daysUntil(trialEndsAtMs)

    /** Days until scheduled deletion, rounded up. */
    fun daysUntilDeletion(): Int? = daysUntil(deleteAtMs)

    private fun daysUntil(end: Long?): Int? {
        val e = end ?: return null
        val ms = e - serverNow()
        if (ms <= 0) return 0
        return ((ms + DAY_MS - 1) / DAY_MS).toInt()
    }

    /** Free tier, including a running trial. */
    val isFree: Boolean get() = state == "free" || state == "trial"

    val isTrial: Boolean get() = state == "trial"
    val isLocked: Boolean get() = state == "locked"
    /** Exempt workspaces are never blocked by plan limits. */
    val isExempt: Boolean get() = state == "exempt"
    val isActive: Boolean get() = state == "active"
    val isGrace: Boolean get() = state == "grace"
    val isReadOnly: Boolean get() = state == "readonly"

    /** p5/p15/p25 are the paid plans. */
    val isPaidPlan: Boolean
        get() = planId == "p5" || planId == "p15" || planId == "p25"

    /** Seats in use: accepted members + pending invites tie up seats. */
    val seatsUsed: Int get() = members + pendingInvites

    /** Local pre-checks in the UI.
     *  [PlanAction.UPLOAD] also refuses when [extraBytes] (the size of the
     *  upload being checked) would not fit within storage_bytes. Exempt
     *  workspaces never block. */
    fun blockFor(action: PlanAction, extraBytes: Long = 0): PlanBlock? {
        // Exempt is checked first so it overrides every other state. Locked and read-only then
        // block every action, including CREATE.
        if (isExempt) return null
        if (isLocked) return PlanBlock.LOCKED
        if (isReadOnly) return PlanBlock.READONLY
        return when (action) {
            PlanAction.CREATE -> null
            PlanAction.INVITE_MEMBER ->
                if (maxMembers != null && seatsUsed >= maxMembers) PlanBlock.MEMBERS else null
            PlanAction.ADD_CLIENT ->
                if (maxClients != null && clients >= maxClients) PlanBlock.CLIENTS else null
            PlanAction.UPLOAD ->
                if (storageBytes != null && storageUsed + extraBytes.coerceAtLeast(0) > storageBytes) {
                    PlanBlock.STORAGE
                } else null
        }
    }

    companion object {
        /**
         * One day in milliseconds: 86,400,000.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000

        /** Parse the response body. null on an envelope/JSON we don't understand —
         *  the caller then degrades to "no plan info" instead of crashing. */
        fun parse(raw: String?): PlanStatus? {
            if (raw.isNullOrBlank()) return null
            return try {
                val o = JSONObject(raw)
                // A missing or false "ok" is treated as unparsable.
                if (!o.optBoolean("ok", false)) return null
                val serverTime = parseIsoMillis(o.optString("server_time"))
                val products = mutableListOf<PlanProduct>()
                o.optJSONArray("products")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // A missing required field in any single product throws, so the whole
                        // status parses to null, not just that product.
                        val p = arr.getJSONObject(i)
                        products += PlanProduct(
                            productId = p.getString("product_id"),
                            planId = p.getString("plan_id"),
                            months = p.getInt("months"),
                            priceToman = p.getLong("price_toman"),
                            listPriceToman = p.optLong("list_price_toman", p.getLong("price_toman")),
                            maxMembers = p.getInt("max_members"),
                            maxClients = p.optIntOrNull("max_clients"),
                            storageBytes = p.getLong("storage_bytes"),
                        )
                    }
                }
                PlanStatus(
                    workspaceCode = o.optString("workspace_code"),
                    planId = o.optString("plan_id", "free"),
                    state = o.optString("state", "free"),
                    maxMembers = o.optIntOrNull("max_members"),
                    maxClients = o.optIntOrNull("max_clients"),
                    storageBytes = o.optLongOrNull("storage_bytes"),
                    expiresAtMs = parseIsoMillis(o.optString("expires_at")),
                    graceUntilMs = parseIsoMillis(o.optString("grace_until")),
                    members = o.optInt("members", 0),
                    pendingInvites = o.optInt("pending_invites", 0),
                    clients = o.optInt("clients", 0),
                    storageUsed = o.optLong("storage_used", 0),
                    products = products.ifEmpty { PlanCatalog.fallbackProducts },
                    serverOffsetMs = if (serverTime != null) serverTime - System.currentTimeMillis() else 0L,
                    trialEndsAtMs = parseIsoMillis(o.optString("trial_ends_at")),
                    deleteAtMs = parseIsoMillis(o.optString("delete_at")),
                    role = o.optString("role", ""),
                )
            } catch (e: Exception) {
                Log.e("PlanStatus", "Could not parse plan status", e)
                null
            }
        }

        // org.json's optInt/optLong return 0 for an absent/null key, but
        // quotas need "no value" distinguishable from zero —
        // a JSON null or missing key decodes as null.
        private fun JSONObject.optIntOrNull(key: String): Int? =
            if (has(key) && !isNull(key)) optInt(key) else null

        private fun JSONObject.optLongOrNull(key: String): Long? =
            if (has(key) && !isNull(key)) optLong(key) else null

        /**
         * ISO-8601 → epoch millis, without java.time. Handles fractional
         * seconds of any width, and `+00:00` / `Z` / `+03:30` offsets (also
         * written `+0330`). Returns null for null/blank input or anything
         * structurally unparsable.
         */
        fun parseIsoMillis(value: String?): Long? {
            // The literal text "null", as optString can yield for a JSON null, counts as absent.
            if (value.isNullOrBlank() || value == "null") return null
            return try {
                val v = value.trim().replace(' ', 'T')
                // Fixed positions: yyyy-MM-ddTHH:mm:ss
                val year = v.substring(0, 4).toInt()
                val month = v.substring(5, 7).toInt()
                val day = v.substring(8, 10).toInt()
                val hour = v.substring(11, 13).toInt()
                val minute = v.substring(14, 16).toInt()
                val second = v.substring(17, 19).toInt()
                var i = 19

                var millis = 0
                if (i < v.length && v[i] == '.') {
                    i++
                    val start = i
                    while (i < v.length && v[i].isDigit()) i++
                    val frac = v.substring(start, i).padEnd(3, '0').take(3)
                    millis = frac.toInt()
                }

                var offsetMin = 0
                if (i < v.length) {
                    val sign = v[i]
                    // 'Z', or any other trailing character, leaves the offset at 0, i.e. UTC.
                    if (sign == '+' || sign == '-') {
                        // "+03:30" and "+0330" both reduce to "0330", which gives 3 h 30 min = 210
                        // minutes. Unreadable digits count as 0.
                        val tz = v.substring(i + 1).replace(":", "")
                        val offH = tz.take(2).toIntOrNull() ?: 0
                        val offM = tz.drop(2).take(2).toIntOrNull() ?: 0
                        offsetMin = (if (sign == '-') -1 else 1) * (offH * 60 + offM)
                    }
                }

                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                    // clear() zeroes every field, including milliseconds; otherwise the current
                    // instant's milliseconds would leak into the result.
                    clear()
                    set(year, month - 1, day, hour, minute, second)
                }
                // Local wall time minus the offset gives UTC: 12:00+03:30 becomes 08:30Z, and a
                // negative offset adds time back.
                utc.timeInMillis + millis - offsetMin * 60_000L
            } catch (_: Exception) {
                null
            }
        }
    }
}
