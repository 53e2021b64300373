/*
 * Tests StudioRepository against a real AppDatabase under Robolectric. setUp builds the repository
 * from the database's nine DAOs, and tearDown closes the database and clears its process-wide
 * instance. Flow-backed queries are checked with emitsAfter, which subscribes, writes and waits
 * for a matching emission; other checks call the suspend reads directly. The tests cover
 * insert-or-replace by key, the order of each list, placeholder users made by sync calls, the
 * notification duplicate check, and deleting one workspace's data.
 */
package com.example.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatGroupEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientEntity
import com.example.data.local.GroupMemberEntity
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.PollEntity
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.data.local.UserDao
import com.example.data.local.UserEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The database and repository built as SyncWorker builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioRepositoryTest {
    /**
     * Both are rebuilt in setUp before every test.
     */
    private lateinit var db: AppDatabase
    private lateinit var repo: StudioRepository

    @Before
    fun setUp() {
        // getDatabase hands back the process-wide instance, which tearDown resets so the next test
        // builds its own.
        db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        repo = StudioRepository(
            db.userDao(), db.taskDao(), db.chatDao(), db.notificationDao(),
            db.mediaDao(), db.clientDao(), db.pollDao(), db.groupDao(), db.reactionDao()
        )
    }

    @After
    fun tearDown() {
        db.close()
        // Each test gets a fresh data directory, so drop the process-wide instance too.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Takes [flow]'s current value, runs [write], and waits for the re-emission that matches [until]. */
    private fun <T> emitsAfter(flow: Flow<T>, write: suspend () -> Unit, until: (T) -> Boolean): T = runBlocking {
        // The whole exchange must finish within ten seconds, or withTimeout throws and the test
        // fails.
        withTimeout(10_000) {
            // An unlimited channel lets the collector send every emission without waiting for the
            // reader.
            val values = Channel<T>(Channel.UNLIMITED)
            // Collecting on IO in a child of runBlocking lets emissions flow while the body waits
            // on receive.
            val job = launch(Dispatchers.IO) { flow.collect { values.send(it) } }
            // The first value is the state before the write; it is dropped so it can never count
            // as the match.
            values.receive()
            write()
            var v = values.receive()
            // Intermediate emissions, such as the one after only the first of two inserts, are
            // skipped until the predicate holds.
            while (!until(v)) v = values.receive()
            // Cancels the collector; without this, runBlocking would wait forever for its child to
            // finish.
            job.cancel()
            v
        }
    }

    /**
     * Defaults to workspace teama. The title is T plus the id, and the timestamp decides list
     * order.
     */
    private fun task(id: String, assigned: String, ts: Long, ws: String = "teama") = TaskEntity(
        id = id, title = "T$id", description = "d", status = "TODO", jalaliDate = "1403/01/01",
        creatorEmail = "boss@x.io", assignedEmail = assigned, timestamp = ts, workspaceSyncCode = ws
    )

    private fun media(id: String, ts: Long, ws: String = "teama") =
        MediaEntity(id = id, url = "u$id", type = "image", title = "m$id", uploaderEmail = "cam@x.io", timestamp = ts, workspaceSyncCode = ws)

    @Test
    fun usersWriteReadReplaceAndDelete() = runBlocking {
        val all = emitsAfter(repo.allUsers, { repo.insertUser(UserEntity("a@x.io", "Ann")) }) { it.size == 1 }
        assertEquals("Ann", all.single().displayName)
        repo.insertUser(UserEntity("a@x.io", "Ann B", isVerified = true, role = "ADMIN", isBlocked = true))
        repo.insertUser(UserEntity("b@x.io", "Bob"))
        // The second insert with the same email replaced the whole row, flags included. The fields
        // are positional: email, name, then the stored defaults and flags.
        assertEquals(UserEntity("a@x.io", "Ann B", "", true, "", "ADMIN", true), repo.getUserByEmail("a@x.io"))
        assertEquals(2, repo.getLocalUsersList().size)
        // Deletion matches on email alone; the display name passed is not compared.
        repo.deleteUser(UserEntity("a@x.io", "ignored"))
        assertNull(repo.getUserByEmail("a@x.io"))
        assertEquals(listOf("b@x.io"), repo.getLocalUsersList().map { it.email })
    }

    @Test
    fun tasksWriteReadUpdateDeleteAndSync() = runBlocking {
        val all = emitsAfter(repo.allTasks, {
            repo.insertTask(task("1", "a@x.io", 100))
            repo.insertTask(task("2", "CLOUD_SHARED", 200))
        }) { it.size == 2 }
        // allTasks lists the newest timestamp first: 200 before 100.
        assertEquals(listOf("2", "1"), all.map { it.id })
        // The 'CLOUD_SHARED' assignee splits the shared flow from the local list.
        assertEquals(listOf("2"), repo.sharedTasks.first().map { it.id })
        assertEquals(listOf("1"), repo.getLocalTasksList().map { it.id })

        // updateTask replaces the row with id 1, taking the new status and shared flag.
        repo.updateTask(task("1", "a@x.io", 100).copy(status = "DONE", shared = true))
        assertEquals("DONE", repo.getLocalTasksList().single().status)
        assertTrue(repo.getLocalTasksList().single().shared)
        repo.deleteTaskById("1")
        assertTrue(repo.getLocalTasksList().isEmpty())

        // A synced task brings placeholder users for its creator and assignee; a stored user stays.
        repo.insertUser(UserEntity("boss@x.io", "The Boss"))
        // syncTask adds a placeholder for the unknown assignee, named from the part before @ and
        // marked verified. The creator, already stored, keeps its name.
        repo.syncTask(task("3", "new.hire@x.io", 300))
        assertEquals("The Boss", repo.getUserByEmail("boss@x.io")?.displayName)
        assertEquals(UserEntity("new.hire@x.io", "new.hire", isVerified = true), repo.getUserByEmail("new.hire@x.io"))
        assertEquals(listOf("3", "2"), repo.allTasks.first().map { it.id })
    }

    @Test
    fun aPlaceholderNeverReplacesAUserStoredAfterItsLookup() = runBlocking {
        // A sync stores the real row between the lookup and the insert: the lookup still saw none.
        val racing = object : UserDao by db.userDao() {
            // Always reporting no user forces syncTask down the path where it decides a
            // placeholder is needed.
            override suspend fun getUserByEmail(email: String): UserEntity? = null
        }
        val repo = StudioRepository(
            racing, db.taskDao(), db.chatDao(), db.notificationDao(),
            db.mediaDao(), db.clientDao(), db.pollDao(), db.groupDao(), db.reactionDao()
        )
        val member = UserEntity("ana@x.io", "Ana", workspaceSyncCode = "teama", role = "ADMIN")
        // The real row is written through the unwrapped DAO, so it exists by the time the
        // placeholder insert runs.
        db.userDao().insertUser(member)
        repo.syncTask(task("1", "ana@x.io", 100))
        // The stored member keeps its role and workspace, so the placeholder insert must not
        // replace an existing row.
        assertEquals(member, db.userDao().getUserByEmail("ana@x.io"))
    }

    @Test
    fun notificationsGetOwnIdsAndDuplicateCheckMatchesExactTimestamp() = runBlocking {
        val all = emitsAfter(repo.allNotifications, {
            // Notifications are built without an id, and the database assigns each a distinct
            // positive one.
            repo.insertNotification(AppNotificationEntity(title = "Hi", message = "m", timestamp = 1000, type = "INFO"))
            repo.insertNotification(AppNotificationEntity(title = "Yo", message = "m", timestamp = 2000, type = "INFO"))
        }) { it.size == 2 }
        // Newest first: 2000 before 1000.
        assertEquals(listOf("Yo", "Hi"), all.map { it.title })
        assertTrue(all[0].id != all[1].id && all.all { it.id > 0 })

        // existsNotification needs title, message and timestamp all equal. A timestamp one off
        // either way, or a different message, gives false.
        assertTrue(repo.existsNotification("Hi", "m", 1000))
        assertFalse(repo.existsNotification("Hi", "m", 999))
        assertFalse(repo.existsNotification("Hi", "m", 1001))
        assertFalse(repo.existsNotification("Hi", "other", 1000))

        repo.deleteNotification(all[0])
        assertEquals(listOf("Hi"), repo.allNotifications.first().map { it.title })
        repo.clearAllNotifications()
        assertTrue(repo.allNotifications.first().isEmpty())
    }

    @Test
    fun mediaWriteReadReplaceDeleteAndSync() = runBlocking {
        val all = emitsAfter(repo.getAllMedia(), {
            // syncMedia, like syncTask, adds a placeholder user for the uploader, named from the
            // part before @.
            repo.syncMedia(media("1", 100))
            repo.insertMedia(media("2", 200))
        }) { it.size == 2 }
        assertEquals(listOf("2", "1"), all.map { it.id })
        assertEquals("cam", repo.getUserByEmail("cam@x.io")?.displayName)

        // A like is saved by re-inserting a copy.
        repo.insertMedia(all[1].copy(likes = "a@x.io"))
        val stored = db.mediaDao().getLocalMediaList()
        assertEquals(2, stored.size)
        assertEquals("a@x.io", stored.single { it.id == "1" }.likes)
        // all[0] is m2, so only m1 remains.
        repo.deleteMedia(all[0])
        assertEquals(listOf("1"), repo.getAllMedia().first().map { it.id })
    }

    @Test
    fun clientsWriteReadAndDelete() = runBlocking {
        val all = emitsAfter(repo.allClients, {
            // Both syncClient and insertClient store the client. The order of allClients is not
            // asserted, so the codes are compared as a set.
            repo.syncClient(ClientEntity("C1", "Acme", "teama"))
            repo.insertClient(ClientEntity("C2", "Beta", "teama", isBlocked = true))
        }) { it.size == 2 }
        assertEquals(setOf("C1", "C2"), all.map { it.clientCode }.toSet())
        // The fields are positional: code, name, workspace and the blocked flag.
        assertEquals(ClientEntity("C2", "Beta", "teama", true), repo.getClientByCode("C2"))
        assertNull(repo.getClientByCode("C9"))
        // Deletes by client code; the name passed is not compared.
        repo.deleteClient(ClientEntity("C1", "ignored"))
        repo.deleteClientByCode("C2")
        assertTrue(repo.getLocalClientsList().isEmpty())
    }

    @Test
    fun groupsAndMembersByCompositeKey() = runBlocking {
        val groups = emitsAfter(repo.allGroups, {
            repo.insertGroup(ChatGroupEntity("GROUP_1", "Old", "a@x.io", createdAt = 100))
            repo.insertGroup(ChatGroupEntity("GROUP_2", "New", "a@x.io", createdAt = 200))
        }) { it.size == 2 }
        // Groups are listed newest createdAt first.
        assertEquals(listOf("GROUP_2", "GROUP_1"), groups.map { it.groupId })
        assertEquals("Old", repo.getGroupById("GROUP_1")?.groupName)

        val members = emitsAfter(repo.getMembersForGroup("GROUP_1"), {
            repo.insertMember(GroupMemberEntity("GROUP_1", "a@x.io", role = "MEMBER"))
            repo.insertMember(GroupMemberEntity("GROUP_1", "a@x.io", role = "ADMIN"))
            repo.insertMember(GroupMemberEntity("GROUP_1", "b@x.io", role = "MEMBER"))
            repo.insertMember(GroupMemberEntity("GROUP_2", "a@x.io", role = "MEMBER"))
        }) { it.size == 2 }
        // The same (group, user) pair replaces its row; the same user in another group is another row.
        assertEquals("ADMIN", members.single { it.userEmail == "a@x.io" }.role)
        // Three rows in all: two in GROUP_1 and one in GROUP_2.
        assertEquals(3, repo.allGroupMembers.first().size)
        assertEquals(setOf("a@x.io", "b@x.io"), repo.getGroupMemberEmails("GROUP_1").toSet())

        // removeMember removes only that one pair; the same user's row in GROUP_2 stays.
        repo.removeMember("GROUP_1", "a@x.io")
        assertEquals(listOf("b@x.io"), repo.getGroupMemberEmails("GROUP_1"))
        assertEquals(listOf("a@x.io"), repo.getGroupMemberEmails("GROUP_2"))
        // Members and the group itself are removed by separate calls, and both must run to clear
        // GROUP_1.
        repo.deleteGroupMembersByGroupId("GROUP_1")
        repo.deleteGroupById("GROUP_1")
        assertTrue(repo.getGroupMemberEmails("GROUP_1").isEmpty())
        assertNull(repo.getGroupById("GROUP_1"))
        assertEquals(1, repo.allGroupMembers.first().size)
    }

    @Test
    fun secondReactionOfAUserOnAMessageReplacesTheFirst() = runBlocking {
        val forMessage = emitsAfter(repo.getReactionsForMessage("m1"), {
            // upsertReaction and insertReaction both replace by the message and user pair, so the
            // user's second emoji on m1 replaces the first.
            repo.upsertReaction(MessageReactionEntity(messageId = "m1", userEmail = "a@x.io", emoji = "👍"))
            repo.insertReaction(MessageReactionEntity(messageId = "m1", userEmail = "a@x.io", emoji = "❤️"))
            repo.upsertReaction(MessageReactionEntity(messageId = "m1", userEmail = "b@x.io", emoji = "👍"))
            repo.upsertReaction(MessageReactionEntity(messageId = "m2", userEmail = "a@x.io", emoji = "😂"))
        }) { it.size == 2 }
        assertEquals(mapOf("a@x.io" to "❤️", "b@x.io" to "👍"), forMessage.associate { it.userEmail to it.emoji })
        // The reaction on m2 is a separate row, bringing the total to three.
        assertEquals(3, repo.allReactions.first().size)
        repo.deleteReaction("m1", "a@x.io")
        assertEquals(listOf("b@x.io"), repo.getReactionsForMessage("m1").first().map { it.userEmail })
    }

    @Test
    fun chatsAndTextMessages() = runBlocking {
        val chats = emitsAfter(repo.allChats, {
            repo.insertChatMessage(ChatMessageEntity("c1", "a@x.io", "b@x.io", "hi", 100))
            repo.insertChatMessage(ChatMessageEntity("c2", "b@x.io", "a@x.io", "yo", 200))
            repo.insertChatMessage(ChatMessageEntity("c3", "c@x.io", "b@x.io", "hey", 300))
        }) { it.size == 3 }
        // allChats lists oldest first, unlike tasks, media and polls.
        assertEquals(listOf("c1", "c2", "c3"), chats.map { it.id })
        // getChatsForReceiver filters on the receiver only, whoever sent the message.
        assertEquals(listOf("c1", "c3"), repo.getChatsForReceiver("b@x.io").first().map { it.id })
        // getChatsBetweenUsers takes both directions between the two users and leaves out c3 from
        // the third user.
        assertEquals(listOf("c1", "c2"), repo.getChatsBetweenUsers("a@x.io", "b@x.io").first().map { it.id })
        repo.deleteChatById("c1")
        assertEquals(listOf("c2", "c3"), repo.allChats.first().map { it.id })

        val texts = emitsAfter(repo.allTextMessages, {
            // The fields are positional: id, sender, group id, receiver, text and timestamp.
            repo.insertTextMessage(TextMessageEntity("t1", "a@x.io", "GROUP_1", null, "in group", 100))
            // An older row that carries the group id as its receiver.
            repo.insertTextMessage(TextMessageEntity("t2", "b@x.io", null, "GROUP_1", "legacy", 200, replyToSender = "a@x.io", replyToText = "in group"))
            repo.insertTextMessage(TextMessageEntity("t3", "a@x.io", null, "b@x.io", "direct", 300, isRead = true))
        }) { it.size == 3 }
        // texts[1] is t2 in oldest-first order. Full equality shows that isRead defaults to false
        // and that both reply fields are stored.
        assertEquals(TextMessageEntity("t2", "b@x.io", null, "GROUP_1", "legacy", 200, false, "a@x.io", "in group"), texts[1])
        // The group query returns both the row with the group id set and the older row that has
        // the group id as its receiver.
        assertEquals(listOf("t1", "t2"), repo.getTextMessagesForGroup("GROUP_1").first().map { it.messageId })
        // The direct query matches regardless of argument order, since t3 was sent the other way.
        assertEquals(listOf("t3"), repo.getTextMessagesBetweenUsers("b@x.io", "a@x.io").first().map { it.messageId })
        assertTrue(repo.getTextMessagesBetweenUsers("b@x.io", "a@x.io").first().single().isRead)
        repo.deleteTextMessageById("t3")
        // Removes both kinds of group row by group id; t3 was already deleted by its id, so the
        // list ends empty.
        repo.deleteTextMessagesByGroupId("GROUP_1")
        assertTrue(repo.allTextMessages.first().isEmpty())
    }

    @Test
    fun pollsWriteReadUpdateAndDelete() = runBlocking {
        val polls = emitsAfter(repo.allPolls, {
            repo.insertPoll(PollEntity("p1", "a@x.io", "Lunch?", timestamp = 100))
            repo.syncPoll(PollEntity("p2", "a@x.io", "Coffee?", timestamp = 200))
        }) { it.size == 2 }
        // Polls are listed newest timestamp first, so polls[1] below is p1.
        assertEquals(listOf("p2", "p1"), polls.map { it.pollId })
        repo.updatePoll(polls[1].copy(approvals = "b@x.io"))
        assertEquals("b@x.io", repo.getPollById("p1")?.approvals)
        repo.deletePollById("p1")
        assertNull(repo.getPollById("p1"))
    }

    @Test
    fun deleteLocalWorkspaceDataClearsThatWorkspaceOnly() = runBlocking {
        // Each workspace gets one row of each kind, so the rows left over show which workspace was
        // cleared.
        for (ws in listOf("teama", "teamb")) {
            repo.insertMedia(media("m-$ws", 1, ws))
            repo.insertTask(task("t-$ws", "a@x.io", 1, ws))
            repo.insertPoll(PollEntity("p-$ws", "a@x.io", "?", workspaceSyncCode = ws))
            repo.insertClient(ClientEntity("c-$ws", "n", ws))
            repo.insertUser(UserEntity("u@$ws.io", "u", workspaceSyncCode = ws))
        }
        // A user in CEO_ADMIN belongs to neither workspace and must survive.
        repo.insertUser(UserEntity("owner@x.io", "o", workspaceSyncCode = "CEO_ADMIN"))
        // The code is passed padded and in mixed case, yet teama's rows are removed. The code is
        // therefore trimmed and matched without regard to case.
        repo.deleteLocalWorkspaceData(" TeamA ")
        assertEquals(setOf("u@teamb.io", "owner@x.io"), repo.getLocalUsersList().map { it.email }.toSet())
        assertEquals(listOf("m-teamb"), repo.getAllMedia().first().map { it.id })
        assertEquals(listOf("t-teamb"), repo.getLocalTasksList().map { it.id })
        assertEquals(listOf("p-teamb"), repo.allPolls.first().map { it.pollId })
        assertEquals(listOf("c-teamb"), repo.getLocalClientsList().map { it.clientCode })
    }
}
