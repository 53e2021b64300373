/*
 * Exercises the Chat tab end to end for workspace "acme": each test seeds accounts and rows in
 * BackendStub through AppHarness, then moves the saved session from member to member, wiping the
 * local database each time. Assertions check both what the screen shows and which rows the stub
 * holds, polling with waitFor because sends and syncs finish in the background. Order matters:
 * signedIn must have created every account before openChatAs switches to it, since switchTo only
 * authenticates and saves the session.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.example.stubs.BackendStub
import com.example.util.CloudSyncManager
import com.example.util.Roles
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Chat tab through MainActivity, the real view model and the stand-in, with the members of
 * workspace "acme" each on a device of their own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatFlowTest {
    /**
     * The rule resets statics, starts and empties the stub and closes the activity around each
     * test, so every test begins with an empty server.
     */
    @get:Rule val app = AppHarness()

    private val ana = "ana@example.com"
    private val bob = "bob@example.com"

    /** Opens the Chat tab as [email] on a device of its own (an empty local database), once its first sync is over. */
    private fun openChatAs(email: String, name: String, role: String = Roles.TEAM): ActivityController<MainActivity> {
        // Closing first lets the previous member's sync finish before the session keys and local
        // tables change under it.
        app.close()
        app.switchTo(email, name, "acme", role)
        // With the tables emptied, this member sees only what their own first sync pulls from the
        // stub.
        app.clearLocalData()
        val activity = app.launch()
        app.waitFor { app.viewModel().currentScreen.value == "home" }
        app.click("Chat")
        // Ends only when tab 2 is selected, the member list is as long as the stub's users table
        // (three with Ana, Bob and Cy) and no sync runs or holds the mutex, so later checks don't
        // race that first sync.
        app.waitFor {
            val vm = app.viewModel()
            vm._currentTab.value == 2 && vm.workspaceMembers.value.size == BackendStub.rows("users").size &&
                !vm.isSyncing.value && !CloudSyncManager.syncMutex.isLocked
        }
        return activity
    }

    /**
     * Waits for the text on screen only; tests that check server rows poll BackendStub themselves.
     */
    private fun send(text: String) {
        app.type("Message", text)
        app.tap("Send")
        app.waitForText(text)
    }

    /**
     * Inserts a message as if Bob's device had sent it, timestamped now, to an email or to "All".
     */
    private fun serverMessage(id: String, text: String, to: String) =
        BackendStub.insertRow("text_messages", JSONObject().put("messageid", id).put("senderemail", bob)
            .put("receiveremail", to).put("messagetext", text).put("timestamp", System.currentTimeMillis()))

    /** Lets two seconds pass, for anything that should not happen to have its chance. */
    private fun settle() {
        // The deadline is fixed first; each waitFor round then moves the compose clock and the
        // main looper 100 ms on.
        val end = System.currentTimeMillis() + 2000
        app.waitFor { System.currentTimeMillis() > end }
    }

    @Test
    fun messagesToAllToAMemberAndToAGroupReachOnlyTheirReadersAndAnEmptyOneIsNotSent() {
        // Ana creates the workspace as owner; Bob and Cy join through invites that signedIn
        // inserts for them.
        app.signedIn(ana, "Ana", "acme")
        app.signedIn(bob, "Bob", "acme", admin = false)
        app.signedIn("cy@example.com", "Cy", "acme", admin = false)
        // The group exists only on the server, with Ana and Bob as its members and Cy left out.
        BackendStub.insertRow("chat_groups", JSONObject().put("groupid", "GROUP_crew0001").put("groupname", "Shoot crew")
            .put("creatoremail", ana).put("createdat", 1L))
        listOf(ana, bob).forEach {
            BackendStub.insertRow("group_members", JSONObject().put("groupid", "GROUP_crew0001").put("useremail", it).put("role", "MEMBER"))
        }

        openChatAs(ana, "Ana", Roles.ADMIN)
        // A whitespace-only message; the exact count of three rows below shows it never reached
        // the server.
        app.type("Message", "   ")
        app.tap("Send")
        send("Hello team")
        app.click("@ Bob")
        send("Hi Bob")
        app.waitForText("# Shoot crew")
        app.click("# Shoot crew")
        send("Crew call at 9")
        // Waiting for three rows, then two more seconds, lets a late extra row appear before the
        // exact count is asserted.
        app.waitFor { BackendStub.rows("text_messages").size >= 3 }
        settle()
        assertEquals(3, BackendStub.rows("text_messages").size)
        val rows = BackendStub.rows("text_messages").associateBy { it.optString("messagetext") }
        // A broadcast goes to "All", a direct message to Bob's email, and a group message carries
        // the groupid with no receiver.
        assertEquals("All", rows.getValue("Hello team").optString("receiveremail"))
        assertEquals(bob, rows.getValue("Hi Bob").optString("receiveremail"))
        assertEquals("GROUP_crew0001", rows.getValue("Crew call at 9").optString("groupid"))
        assertFalse(rows.getValue("Crew call at 9").has("receiveremail"))

        openChatAs(bob, "Bob")
        // Bob's device holds all three messages, but only the broadcast shows until he picks a
        // conversation.
        app.waitFor { app.hasTextNow("Hello team") && app.viewModel().textMessages.value.size == 3 }
        assertFalse(app.hasTextNow("Hi Bob") || app.hasTextNow("Crew call at 9"))
        app.waitForText("# Shoot crew")
        app.click("@ Ana")
        app.waitForText("Hi Bob")
        app.click("# Shoot crew")
        app.waitForText("Crew call at 9")
        assertFalse(app.hasTextNow("Hi Bob"))

        // Cy's device holds every message of the workspace but shows neither the direct one nor the group.
        openChatAs("cy@example.com", "Cy")
        // Waiting for the group's members in Cy's local repository makes the missing group a real
        // exclusion rather than unsynced data.
        app.waitFor {
            app.hasTextNow("Hello team") && app.viewModel().textMessages.value.size == 3 &&
                runBlocking { app.viewModel().repository.getGroupMemberEmails("GROUP_crew0001").size == 2 }
        }
        assertFalse(app.hasTextNow("# Shoot crew"))
        app.click("@ Ana")
        settle()
        assertFalse(app.hasTextNow("Hi Bob") || app.hasTextNow("Crew call at 9"))
    }

    @Test
    fun aReplyCarriesItsQuoteAndAReactionReplacesTheUsersEarlierOneUntilRemoved() {
        app.signedIn(ana, "Ana", "acme")
        app.signedIn(bob, "Bob", "acme", admin = false)
        // Seeded before Ana opens the app, so "👍 1" comes from her first sync.
        serverMessage("m-bob-1", "Rushes are uploaded", "All")
        BackendStub.insertRow("message_reactions", JSONObject().put("id", "r-bob").put("message_id", "m-bob-1")
            .put("user_email", bob).put("emoji", "👍").put("workspace_code", "acme"))

        openChatAs(ana, "Ana", Roles.ADMIN)
        app.waitForText("👍 1")
        // Clicking a message's text opens its actions, here Reply.
        app.click("Rushes are uploaded")
        app.click("Reply")
        app.waitForText("Replying to Bob: Rushes are uploaded")
        send("Great, checking now")
        app.waitForText("↪ Bob: Rushes are uploaded")
        app.waitFor { BackendStub.rows("text_messages").size == 2 }
        // The reply row stores the quoted sender and text, not only the new text.
        val reply = BackendStub.rows("text_messages").first { it.optString("messagetext") == "Great, checking now" }
        assertEquals(bob, reply.optString("replytosender"))
        assertEquals("Rushes are uploaded", reply.optString("replytotext"))

        fun anasReactions() = BackendStub.rows("message_reactions").filter { it.optString("user_email") == ana }
        app.click("Rushes are uploaded")
        // Ana's 👍 raises the count to 2; picking ❤️ next replaces it, so 👍 drops back to 1 and Ana
        // keeps a single row.
        app.click("👍")
        app.waitForText("👍 2")
        app.click("Rushes are uploaded")
        app.click("❤️")
        app.waitFor { app.hasTextNow("👍 1") && app.hasTextNow("❤️ 1") }
        app.waitFor { anasReactions().map { it.optString("emoji") } == listOf("❤️") }

        app.click("Rushes are uploaded")
        app.click("Remove my reaction")
        app.waitFor { anasReactions().isEmpty() }
        app.waitFor { app.hasTextNow("👍 1") && !app.hasTextNow("❤️") }
        // Only Bob's reaction remains after Ana removes hers.
        assertEquals(1, BackendStub.rows("message_reactions").size)
    }

    @Test
    fun anIncomingMessageNotifiesUnlessItsConversationIsOpenInTheForeground() {
        app.signedIn(ana, "Ana", "acme")
        app.signedIn(bob, "Bob", "acme", admin = false)
        val activity = openChatAs(ana, "Ana", Roles.ADMIN)
        val manager = app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Titles come from Robolectric's shadow of the notification manager.
        fun titles() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        settle()

        serverMessage("m1", "Are you free?", ana)
        app.waitFor { titles() == listOf("New message from Bob") }

        app.click("@ Bob")
        app.waitForText("Are you free?")
        // With Bob's conversation open in the foreground, this message shows on screen but the
        // count of notifications stays at 1.
        serverMessage("m2", "Call me", ana)
        app.waitForText("Call me")
        settle()
        assertEquals(1, titles().size)

        // Pausing and stopping puts the app in the background, so a message to the same open
        // conversation notifies again.
        activity.pause().stop()
        serverMessage("m3", "Hello?", ana)
        app.waitFor { titles().size == 2 }
    }

    @Test
    fun aGroupNeedsATopicReachesItsMembersAndLosesAMemberWhoLeaves() {
        app.signedIn(ana, "Ana", "acme")
        app.signedIn(bob, "Bob", "acme", admin = false)
        openChatAs(ana, "Ana", Roles.ADMIN)
        app.click("New group")
        // Create with an empty topic shows an error and writes no group row.
        app.click("Create")
        app.waitForText("Please enter a group topic.")
        assertTrue(BackendStub.rows("chat_groups").isEmpty())

        app.type("Group topic", "Shoot crew")
        // Clicking Bob picks him as a member of the new group.
        app.click("Bob")
        app.click("Create")
        app.waitForText("# Shoot crew")
        app.waitFor { BackendStub.rows("group_members").size == 2 }
        assertEquals("Shoot crew", BackendStub.rows("chat_groups").single().optString("groupname"))
        // The creator is stored as ADMIN and each picked member as MEMBER.
        assertEquals(mapOf(ana to "ADMIN", bob to "MEMBER"),
            BackendStub.rows("group_members").associate { it.optString("useremail") to it.optString("role") })

        openChatAs(bob, "Bob")
        app.waitForText("# Shoot crew")
        app.click("# Shoot crew")
        // Leaving removes Bob's member row and the group from his list while Ana's row stays.
        app.click("Leave group")
        app.waitFor { BackendStub.rows("group_members").map { it.optString("useremail") } == listOf(ana) }
        app.waitFor { !app.hasTextNow("# Shoot crew") }

        openChatAs(ana, "Ana", Roles.ADMIN)
        app.waitForText("# Shoot crew")
        app.click("# Shoot crew")
        app.tap("Delete group")
        app.waitForText("Delete this group?")
        app.click("Delete")
        app.waitFor { BackendStub.rows("chat_groups").isEmpty() && BackendStub.rows("group_members").isEmpty() }
        app.waitFor { !app.hasTextNow("# Shoot crew") }
    }

    @Test
    fun pollVotesFromTwoUsersCountAChangedVoteMovesAndADeletedPollGoesForBoth() {
        app.signedIn(ana, "Ana", "acme")
        app.signedIn(bob, "Bob", "acme", admin = false)
        // single() fails the test if there is anything but exactly one poll row.
        fun poll() = BackendStub.rows("polls").single()

        openChatAs(bob, "Bob")
        app.click("New poll")
        app.type("Poll topic", "Shoot on Friday?")
        app.click("Create")
        app.waitForText("Shoot on Friday?")
        app.click("Agree (0)")
        app.waitForText("Agree (1)")
        // Approvals are stored as comma-separated emails; after Bob's vote the field is just his.
        app.waitFor { BackendStub.rows("polls").singleOrNull()?.optString("approvals") == bob }
        // Bob, a team member, gets no delete icon even on the poll he created.
        assertTrue(app.compose.onAllNodesWithContentDescription("Delete Discussion").fetchSemanticsNodes().isEmpty())

        openChatAs(ana, "Ana", Roles.ADMIN)
        app.waitForText("Agree (1)")
        app.click("Agree (1)")
        app.waitForText("Agree (2)")
        // Compared as a set, since the order of emails in the field is not asserted.
        app.waitFor { poll().optString("approvals").split(",").toSet() == setOf(ana, bob) }
        // Disagreeing moves Ana's vote: Agree falls to 1 and disapprovals hold only her email.
        app.click("Disagree (0)")
        app.waitForText("Disagree (1)")
        app.waitForText("Agree (1)")
        app.waitFor { poll().optString("approvals") == bob && poll().optString("disapprovals") == ana }

        app.tap("Delete Discussion")
        app.waitForText("Delete this poll?")
        app.click("Delete")
        app.waitFor { BackendStub.rows("polls").isEmpty() }
        app.waitFor { !app.hasTextNow("Shoot on Friday?") }

        // A poll deleted from another device goes from this one too.
        BackendStub.insertRow("polls", JSONObject().put("poll_id", "p-party").put("creator_email", bob)
            .put("topic", "Wrap party?").put("workspace_code", "acme").put("timestamp", System.currentTimeMillis()))
        app.waitForText("Wrap party?")
        // Removing the row on the stub stands for deletion from another device; the next sync must
        // drop it from this screen.
        BackendStub.deleteRows("polls", "poll_id", "p-party")
        app.waitFor { !app.hasTextNow("Wrap party?") }
    }
}
