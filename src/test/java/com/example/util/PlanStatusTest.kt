/*
 * Tests PlanStatus.parse against the server's JSON envelope, and PlanStatus.blockFor against each
 * plan state and limit. Parsing is checked for typed fields, null limits, a zone offset with
 * fractional seconds, defaults on a bare envelope and null on anything unreadable. The blockFor
 * cases show which states ignore limits, which block everything, and where the seat and storage
 * boundaries fall.
 */
package com.example.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlanStatusTest {
    /**
     * Fixes the limits at 5 members, 3 clients and 1000 storage bytes, with no expiry, no grace
     * end and a zero server offset. Only the state and the usage counts then decide blockFor.
     */
    private fun status(state: String, members: Int = 0, invites: Int = 0, clients: Int = 0, used: Long = 0) = PlanStatus(
        workspaceCode = "ws", planId = "p5", state = state, maxMembers = 5, maxClients = 3,
        storageBytes = 1000, expiresAtMs = null, graceUntilMs = null, members = members,
        pendingInvites = invites, clients = clients, storageUsed = used, products = emptyList(), serverOffsetMs = 0
    )

    @Test
    fun parseReadsTheEnvelopeAndRejectsWhatItCannotRead() {
        val s = PlanStatus.parse(
            """{"ok":true,"workspace_code":"ws","plan_id":"p15","state":"grace","max_members":15,"max_clients":null,
               "storage_bytes":2048,"expires_at":"2024-03-20T12:00:00.5+03:30","members":4,"pending_invites":1,
               "products":[{"product_id":"x","plan_id":"p15","months":6,"price_toman":10,"max_members":15,"storage_bytes":9}]}"""
        )!!
        assertEquals("p15", s.planId)
        assertEquals(15, s.maxMembers)
        assertNull(s.maxClients)
        assertEquals(2048L, s.storageBytes)
        // 12:00:00.500 at +03:30 is 08:30:00.500 UTC.
        assertEquals(1710923400500L, s.expiresAtMs)
        // seatsUsed counts members plus pending invites: 4 + 1 = 5.
        assertEquals(5, s.seatsUsed)
        // The JSON gives one price_toman of 10, but the expected product holds 10 twice, so parse
        // fills a second field from it; the absent max_clients lands as null.
        assertEquals(listOf(PlanProduct("x", "p15", 6, 10, 10, 15, null, 9)), s.products)

        // An envelope with only ok:true falls back to the free plan and state, the catalog's
        // fallback products and no member limit.
        val bare = PlanStatus.parse("""{"ok":true}""")!!
        assertEquals("free" to "free", bare.planId to bare.state)
        assertEquals(PlanCatalog.fallbackProducts, bare.products)
        assertNull(bare.maxMembers)

        assertNull(PlanStatus.parse(null))
        assertNull(PlanStatus.parse(" "))
        // ok:false rejects the whole envelope even though its other fields are readable.
        assertNull(PlanStatus.parse("""{"ok":false,"state":"active"}"""))
        assertNull(PlanStatus.parse("not json"))
        // One product missing its required fields fails the whole parse; the product is not just
        // dropped.
        assertNull(PlanStatus.parse("""{"ok":true,"products":[{"product_id":"x"}]}"""))
    }

    @Test
    fun blockForStatesAndLimits() {
        // Exempt never blocks; locked and read-only block every action.
        assertNull(status("exempt", members = 9, used = 5000).blockFor(PlanAction.UPLOAD, 1))
        assertEquals(PlanBlock.LOCKED, status("locked").blockFor(PlanAction.CREATE))
        assertEquals(PlanBlock.READONLY, status("readonly").blockFor(PlanAction.CREATE))
        // Creating is not gated by counts: an active plan over every limit still allows it.
        assertNull(status("active", members = 9, clients = 9, used = 9999).blockFor(PlanAction.CREATE))

        // Pending invites take seats.
        assertNull(status("active", members = 3, invites = 1).blockFor(PlanAction.INVITE_MEMBER))
        // 4 members + 1 invite = 5 seats, which is the limit, so one more invite is refused; 3 + 1
        // = 4 still leaves room.
        assertEquals(PlanBlock.MEMBERS, status("active", members = 4, invites = 1).blockFor(PlanAction.INVITE_MEMBER))
        assertNull(status("active", clients = 2).blockFor(PlanAction.ADD_CLIENT))
        // A trial keeps the client limit as well: 3 of 3 clients blocks adding one.
        assertEquals(PlanBlock.CLIENTS, status("trial", clients = 3).blockFor(PlanAction.ADD_CLIENT))
        // A null limit means no limit on that count.
        assertNull(status("active").copy(maxMembers = null, maxClients = null).blockFor(PlanAction.INVITE_MEMBER))

        // The upload must fit: filling storage exactly is allowed, one byte more is not.
        assertNull(status("active", used = 900).blockFor(PlanAction.UPLOAD, 100))
        // 900 + 101 = 1001 bytes goes past 1000, while 900 + 100 fits exactly.
        assertEquals(PlanBlock.STORAGE, status("active", used = 900).blockFor(PlanAction.UPLOAD, 101))
        // A negative size does not block, even when storage is already full at 1000 bytes.
        assertNull(status("active", used = 1000).blockFor(PlanAction.UPLOAD, -50))
        // With no size given, usage already over the limit (1001 > 1000) blocks an upload, in
        // grace as well.
        assertEquals(PlanBlock.STORAGE, status("grace", used = 1001).blockFor(PlanAction.UPLOAD))
        // A null storageBytes means no storage limit, whatever the usage.
        assertNull(status("active", used = 10_000).copy(storageBytes = null).blockFor(PlanAction.UPLOAD, 10))
    }
}
