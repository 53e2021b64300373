/*
 * Gives the app's screens and sync code a single place to read and write its local database,
 * passing each call to one of nine DAOs. Live data comes out as Flow properties, each fetched from
 * its DAO once when the repository is built. One-shot reads and all writes are suspend functions.
 * syncMedia and syncTask first add placeholder users for the emails a row names, then insert the
 * row. deleteLocalWorkspaceData clears one workspace's rows across five DAOs in a fixed order.
 */
package com.example.data.repository

import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatDao
import com.example.data.local.ChatGroupEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientDao
import com.example.data.local.ClientEntity
import com.example.data.local.GroupDao
import com.example.data.local.GroupMemberEntity
import com.example.data.local.MediaDao
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.NotificationDao
import com.example.data.local.PollDao
import com.example.data.local.PollEntity
import com.example.data.local.ReactionDao
import com.example.data.local.TaskDao
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.data.local.UserDao
import com.example.data.local.UserEntity
import kotlinx.coroutines.flow.Flow

/**
 * Each Flow property below is created during construction, so every collector of, say, allTasks
 * shares the same Flow object rather than calling the DAO again.
 */
class StudioRepository(
    private val userDao: UserDao,
    private val taskDao: TaskDao,
    private val chatDao: ChatDao,
    private val notificationDao: NotificationDao,
    private val mediaDao: MediaDao,
    private val clientDao: ClientDao,
    private val pollDao: PollDao,
    private val groupDao: GroupDao,
    private val reactionDao: ReactionDao
) {
    // Reactions
    val allReactions: Flow<List<MessageReactionEntity>> = reactionDao.getAllReactions()
    fun getReactionsForMessage(messageId: String): Flow<List<MessageReactionEntity>> = 
        reactionDao.getReactionsForMessage(messageId)

    suspend fun upsertReaction(reaction: MessageReactionEntity) = reactionDao.upsertReaction(reaction)
    /**
     * Makes the same DAO call as upsertReaction, so the two methods behave identically.
     */
    suspend fun insertReaction(reaction: MessageReactionEntity) = reactionDao.upsertReaction(reaction)
    /**
     * A reaction is found by its message id together with the reacting user's email, not by an id
     * of its own.
     */
    suspend fun deleteReaction(messageId: String, userEmail: String) = reactionDao.deleteReaction(messageId, userEmail)

    // Groups
    val allGroups: Flow<List<ChatGroupEntity>> = groupDao.getAllGroups()
    val allGroupMembers: Flow<List<GroupMemberEntity>> = groupDao.getAllGroupMembers()
    suspend fun getGroupById(id: String): ChatGroupEntity? = groupDao.getGroupById(id)
    suspend fun insertGroup(group: ChatGroupEntity) = groupDao.insertGroup(group)
    /**
     * Only the group row is removed here; its members and text messages have separate deletes
     * (deleteGroupMembersByGroupId, deleteTextMessagesByGroupId) that a caller must also run to
     * clear them.
     */
    suspend fun deleteGroupById(id: String) = groupDao.deleteGroupById(id)
    suspend fun deleteGroupMembersByGroupId(groupId: String) = groupDao.deleteMembersByGroupId(groupId)

    fun getMembersForGroup(groupId: String): Flow<List<GroupMemberEntity>> = groupDao.getMembersForGroup(groupId)
    suspend fun insertMember(member: GroupMemberEntity) = groupDao.insertMember(member)
    suspend fun removeMember(groupId: String, userEmail: String) = groupDao.removeMember(groupId, userEmail)
    /**
     * A one-time snapshot of the member emails, unlike getMembersForGroup, which keeps emitting as
     * membership changes.
     */
    suspend fun getGroupMemberEmails(groupId: String): List<String> = groupDao.getGroupMemberEmails(groupId)

    // Text Messages
    val allTextMessages: Flow<List<TextMessageEntity>> = chatDao.getAllTextMessages()
    fun getTextMessagesForGroup(groupId: String): Flow<List<TextMessageEntity>> = chatDao.getTextMessagesForGroup(groupId)
    fun getTextMessagesBetweenUsers(u1: String, u2: String): Flow<List<TextMessageEntity>> =
        chatDao.getTextMessagesBetweenUsers(u1, u2)

    suspend fun insertTextMessage(message: TextMessageEntity) = chatDao.insertTextMessage(message)
    suspend fun deleteTextMessageById(id: String) = chatDao.deleteTextMessageById(id)
    suspend fun deleteTextMessagesByGroupId(groupId: String) = chatDao.deleteTextMessagesByGroupId(groupId)

    // Polls
    val allPolls: Flow<List<PollEntity>> = pollDao.getAllPolls()
    suspend fun getPollById(id: String): PollEntity? = pollDao.getPollById(id)
    suspend fun insertPoll(poll: PollEntity) = pollDao.insertPoll(poll)
    suspend fun updatePoll(poll: PollEntity) = pollDao.updatePoll(poll)
    suspend fun deletePollById(id: String) = pollDao.deletePollById(id)
    /**
     * Makes the same call as insertPoll; unlike syncMedia and syncTask, it adds no placeholder
     * users first.
     */
    suspend fun syncPoll(poll: PollEntity) = pollDao.insertPoll(poll)

    // Clients
    val allClients: Flow<List<ClientEntity>> = clientDao.getAllClientsFlow()
    /**
     * A single read of the current rows, for code that can't collect the allClients flow.
     */
    suspend fun getLocalClientsList(): List<ClientEntity> = clientDao.getLocalClientsList()
    suspend fun insertClient(client: ClientEntity) = clientDao.insertClient(client)
    suspend fun getClientByCode(code: String): ClientEntity? = clientDao.getClientByCode(code)
    suspend fun deleteClient(client: ClientEntity) = clientDao.deleteClient(client)
    suspend fun deleteClientByCode(code: String) = clientDao.deleteClientByCode(code)
    /**
     * Makes the same call as insertClient, with no placeholder-user step.
     */
    suspend fun syncClient(client: ClientEntity) = clientDao.insertClient(client)

    // Media
    val allMedia: Flow<List<MediaEntity>> = mediaDao.getAllMedia()
    suspend fun insertMedia(media: MediaEntity) = mediaDao.insertMedia(media)
    suspend fun deleteMedia(media: MediaEntity) = mediaDao.deleteMedia(media)
    // The JVM name keeps this apart from allMedia's getter.
    @JvmName("getAllMediaFlow")
    fun getAllMedia(): Flow<List<MediaEntity>> = allMedia
    /**
     * A synced media row's uploader is stored first as a placeholder user when missing.
     */
    suspend fun syncMedia(media: MediaEntity) {
        // Runs before the insert, so the uploader's user row is already there when the media row
        // is written.
        ensureUserExists(media.uploaderEmail)
        mediaDao.insertMedia(media)
    }

    // Users
    val allUsers: Flow<List<UserEntity>> = userDao.getAllUsers()
    suspend fun getLocalUsersList(): List<UserEntity> = userDao.getLocalUsersList()
    suspend fun insertUser(user: UserEntity) = userDao.insertUser(user)
    suspend fun getUserByEmail(email: String): UserEntity? = userDao.getUserByEmail(email)
    suspend fun deleteUser(user: UserEntity) = userDao.deleteUser(user)
    /**
     * A placeholder user, so rows that name [email] can show a name; the same placeholder as
     * SyncWorker.ensureUserExists: the name is the part before "@". It never replaces a stored row,
     * even one a sync stores meanwhile.
     */
    suspend fun ensureUserExists(email: String) {
        // A blank email or the literal "system" gets no placeholder. A task with an empty assignee
        // therefore adds only its creator.
        if (email.isBlank() || email == "system") return
        userDao.insertUserIfAbsent(UserEntity(email = email, displayName = email.substringBefore("@"), isVerified = true))
    }
    /**
     * Deletes only rows that match the normalized workspace code. Chats, text messages, groups,
     * reactions and notifications are not touched. Each DAO call runs on its own, so a failure
     * partway leaves the earlier deletes in place.
     */
    suspend fun deleteLocalWorkspaceData(workspaceCode: String) {
        // Trims and lowercases the code, so " TeamA " and "teama" select the same rows. A code
        // that is blank after trimming deletes nothing.
        val code = workspaceCode.trim().lowercase()
        if (code.isBlank()) return
        mediaDao.deleteMediaByWorkspace(code)
        taskDao.deleteTasksByWorkspace(code)
        pollDao.deletePollsByWorkspace(code)
        clientDao.deleteClientsByWorkspace(code)
        // Users are deleted last, after the media, task, poll and client rows that name them.
        userDao.deleteUsersByWorkspace(code)
    }

    // Tasks
    val allTasks: Flow<List<TaskEntity>> = taskDao.getAllTasks()
    val sharedTasks: Flow<List<TaskEntity>> = taskDao.getSharedTasks()
    /**
     * A one-time list, unlike allTasks and sharedTasks, which keep emitting.
     */
    suspend fun getLocalTasksList(): List<TaskEntity> = taskDao.getLocalTasksList()
    suspend fun insertTask(task: TaskEntity) = taskDao.insertTask(task)
    suspend fun updateTask(task: TaskEntity) = taskDao.updateTask(task)
    suspend fun deleteTaskById(id: String) = taskDao.deleteTaskById(id)
    /**
     * A synced task's creator and assignee are stored first as placeholder users when missing.
     */
    suspend fun syncTask(task: TaskEntity) {
        ensureUserExists(task.creatorEmail)
        // Both people the task names are added before the task, so either side can be shown with a
        // name.
        ensureUserExists(task.assignedEmail)
        taskDao.insertTask(task)
    }

    // Chatting
    val allChats: Flow<List<ChatMessageEntity>> = chatDao.getAllChats()
    /**
     * Filters by receiver only. getChatsBetweenUsers below takes both participants.
     */
    fun getChatsForReceiver(receiverEmail: String): Flow<List<ChatMessageEntity>> = chatDao.getChatsForReceiver(receiverEmail)
    fun getChatsBetweenUsers(u1: String, u2: String): Flow<List<ChatMessageEntity>> = chatDao.getChatsBetweenUsers(u1, u2)
    suspend fun insertChatMessage(chat: ChatMessageEntity) = chatDao.insertChatMessage(chat)
    suspend fun deleteChatById(id: String) = chatDao.deleteChatById(id)

    // Notifications
    val allNotifications: Flow<List<AppNotificationEntity>> = notificationDao.getAllNotifications()
    /**
     * Treats a notification as a duplicate only when title, message and timestamp all match. Any
     * positive count from the DAO means true.
     */
    suspend fun existsNotification(title: String, message: String, timestamp: Long): Boolean = 
        notificationDao.existsNotification(title, message, timestamp) > 0
    suspend fun insertNotification(notification: AppNotificationEntity) = notificationDao.insertNotification(notification)
    /**
     * Clears every stored notification, whatever its title or time.
     */
    suspend fun clearAllNotifications() = notificationDao.clearAllNotifications()
    suspend fun deleteNotification(notification: AppNotificationEntity) = notificationDao.deleteNotification(notification)
}
