package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _taskDao: Lazy<TaskDao> = lazy {
    TaskDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  private val _mediaDao: Lazy<MediaDao> = lazy {
    MediaDao_Impl(this)
  }

  private val _clientDao: Lazy<ClientDao> = lazy {
    ClientDao_Impl(this)
  }

  private val _pollDao: Lazy<PollDao> = lazy {
    PollDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _reactionDao: Lazy<ReactionDao> = lazy {
    ReactionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(14,
        "294ef6ff77ab0cb3a90df81a13e77fcf", "2fdf18886f8f4c001141f87a71c6a407") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`email` TEXT NOT NULL, `displayName` TEXT NOT NULL, `profilePhotoUrl` TEXT NOT NULL, `isVerified` INTEGER NOT NULL, `workspaceSyncCode` TEXT NOT NULL, `role` TEXT NOT NULL, `isBlocked` INTEGER NOT NULL, PRIMARY KEY(`email`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `status` TEXT NOT NULL, `jalaliDate` TEXT NOT NULL, `creatorEmail` TEXT NOT NULL, `assignedEmail` TEXT NOT NULL, `shared` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `workspaceSyncCode` TEXT NOT NULL, `clientTag` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` TEXT NOT NULL, `senderEmail` TEXT NOT NULL, `receiverEmail` TEXT NOT NULL, `messageText` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `approvals` TEXT NOT NULL, `disapprovals` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_files` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `uploaderEmail` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `workspaceSyncCode` TEXT NOT NULL, `likes` TEXT NOT NULL, `comments` TEXT NOT NULL, `clientTag` TEXT NOT NULL, `associatedTaskId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clients` (`clientCode` TEXT NOT NULL, `clientName` TEXT NOT NULL, `workspaceSyncCode` TEXT NOT NULL, `isBlocked` INTEGER NOT NULL, PRIMARY KEY(`clientCode`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_groups` (`groupId` TEXT NOT NULL, `groupName` TEXT NOT NULL, `creatorEmail` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `joinedAt` INTEGER NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`groupId`, `userEmail`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `text_messages` (`messageId` TEXT NOT NULL, `senderEmail` TEXT NOT NULL, `groupId` TEXT, `receiverEmail` TEXT, `messageText` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `replyToSender` TEXT, `replyToText` TEXT, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `polls` (`pollId` TEXT NOT NULL, `creatorEmail` TEXT NOT NULL, `topic` TEXT NOT NULL, `approvals` TEXT NOT NULL, `disapprovals` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `workspaceSyncCode` TEXT NOT NULL, PRIMARY KEY(`pollId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_reactions` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `messageSource` TEXT NOT NULL, `userEmail` TEXT NOT NULL, `emoji` TEXT NOT NULL, `workspaceCode` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `userEmail`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '294ef6ff77ab0cb3a90df81a13e77fcf')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `media_files`")
        connection.execSQL("DROP TABLE IF EXISTS `clients`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `text_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `polls`")
        connection.execSQL("DROP TABLE IF EXISTS `message_reactions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("profilePhotoUrl", TableInfo.Column("profilePhotoUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isVerified", TableInfo.Column("isVerified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("workspaceSyncCode", TableInfo.Column("workspaceSyncCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers,
            _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false,
              "users(com.example.data.local.UserEntity).\n Expected:\n"
              + _infoUsers + "\n Found:\n" + _existingUsers)
        }
        val _columnsTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("jalaliDate", TableInfo.Column("jalaliDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("creatorEmail", TableInfo.Column("creatorEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("assignedEmail", TableInfo.Column("assignedEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("shared", TableInfo.Column("shared", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("workspaceSyncCode", TableInfo.Column("workspaceSyncCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("clientTag", TableInfo.Column("clientTag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks,
            _indicesTasks)
        val _existingTasks: TableInfo = read(connection, "tasks")
        if (!_infoTasks.equals(_existingTasks)) {
          return RoomOpenDelegate.ValidationResult(false,
              "tasks(com.example.data.local.TaskEntity).\n Expected:\n"
              + _infoTasks + "\n Found:\n" + _existingTasks)
        }
        val _columnsChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("senderEmail", TableInfo.Column("senderEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("receiverEmail", TableInfo.Column("receiverEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("messageText", TableInfo.Column("messageText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("approvals", TableInfo.Column("approvals", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("disapprovals", TableInfo.Column("disapprovals", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats,
            _indicesChats)
        val _existingChats: TableInfo = read(connection, "chats")
        if (!_infoChats.equals(_existingChats)) {
          return RoomOpenDelegate.ValidationResult(false,
              "chats(com.example.data.local.ChatMessageEntity).\n Expected:\n"
              + _infoChats + "\n Found:\n" + _existingChats)
        }
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications,
            _foreignKeysNotifications, _indicesNotifications)
        val _existingNotifications: TableInfo = read(connection, "notifications")
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false,
              "notifications(com.example.data.local.AppNotificationEntity).\n Expected:\n"
              + _infoNotifications + "\n Found:\n" + _existingNotifications)
        }
        val _columnsMediaFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaFiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("uploaderEmail", TableInfo.Column("uploaderEmail", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("workspaceSyncCode", TableInfo.Column("workspaceSyncCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("likes", TableInfo.Column("likes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("comments", TableInfo.Column("comments", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("clientTag", TableInfo.Column("clientTag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFiles.put("associatedTaskId", TableInfo.Column("associatedTaskId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaFiles: TableInfo = TableInfo("media_files", _columnsMediaFiles,
            _foreignKeysMediaFiles, _indicesMediaFiles)
        val _existingMediaFiles: TableInfo = read(connection, "media_files")
        if (!_infoMediaFiles.equals(_existingMediaFiles)) {
          return RoomOpenDelegate.ValidationResult(false,
              "media_files(com.example.data.local.MediaEntity).\n Expected:\n"
              + _infoMediaFiles + "\n Found:\n" + _existingMediaFiles)
        }
        val _columnsClients: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClients.put("clientCode", TableInfo.Column("clientCode", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("workspaceSyncCode", TableInfo.Column("workspaceSyncCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClients: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClients: TableInfo = TableInfo("clients", _columnsClients, _foreignKeysClients,
            _indicesClients)
        val _existingClients: TableInfo = read(connection, "clients")
        if (!_infoClients.equals(_existingClients)) {
          return RoomOpenDelegate.ValidationResult(false,
              "clients(com.example.data.local.ClientEntity).\n Expected:\n"
              + _infoClients + "\n Found:\n" + _existingClients)
        }
        val _columnsChatGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatGroups.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("creatorEmail", TableInfo.Column("creatorEmail", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatGroups: TableInfo = TableInfo("chat_groups", _columnsChatGroups,
            _foreignKeysChatGroups, _indicesChatGroups)
        val _existingChatGroups: TableInfo = read(connection, "chat_groups")
        if (!_infoChatGroups.equals(_existingChatGroups)) {
          return RoomOpenDelegate.ValidationResult(false,
              "chat_groups(com.example.data.local.ChatGroupEntity).\n Expected:\n"
              + _infoChatGroups + "\n Found:\n" + _existingChatGroups)
        }
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("userEmail", TableInfo.Column("userEmail", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers,
            _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false,
              "group_members(com.example.data.local.GroupMemberEntity).\n Expected:\n"
              + _infoGroupMembers + "\n Found:\n" + _existingGroupMembers)
        }
        val _columnsTextMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTextMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("senderEmail", TableInfo.Column("senderEmail", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("receiverEmail", TableInfo.Column("receiverEmail", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("messageText", TableInfo.Column("messageText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("replyToSender", TableInfo.Column("replyToSender", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTextMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTextMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTextMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTextMessages: TableInfo = TableInfo("text_messages", _columnsTextMessages,
            _foreignKeysTextMessages, _indicesTextMessages)
        val _existingTextMessages: TableInfo = read(connection, "text_messages")
        if (!_infoTextMessages.equals(_existingTextMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              "text_messages(com.example.data.local.TextMessageEntity).\n Expected:\n"
              + _infoTextMessages + "\n Found:\n" + _existingTextMessages)
        }
        val _columnsPolls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPolls.put("pollId", TableInfo.Column("pollId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("creatorEmail", TableInfo.Column("creatorEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("topic", TableInfo.Column("topic", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("approvals", TableInfo.Column("approvals", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("disapprovals", TableInfo.Column("disapprovals", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPolls.put("workspaceSyncCode", TableInfo.Column("workspaceSyncCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPolls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPolls: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPolls: TableInfo = TableInfo("polls", _columnsPolls, _foreignKeysPolls,
            _indicesPolls)
        val _existingPolls: TableInfo = read(connection, "polls")
        if (!_infoPolls.equals(_existingPolls)) {
          return RoomOpenDelegate.ValidationResult(false,
              "polls(com.example.data.local.PollEntity).\n Expected:\n"
              + _infoPolls + "\n Found:\n" + _existingPolls)
        }
        val _columnsMessageReactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageReactions.put("id", TableInfo.Column("id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReactions.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReactions.put("messageSource", TableInfo.Column("messageSource", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReactions.put("userEmail", TableInfo.Column("userEmail", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReactions.put("emoji", TableInfo.Column("emoji", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReactions.put("workspaceCode", TableInfo.Column("workspaceCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReactions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageReactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageReactions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessageReactions: TableInfo = TableInfo("message_reactions",
            _columnsMessageReactions, _foreignKeysMessageReactions, _indicesMessageReactions)
        val _existingMessageReactions: TableInfo = read(connection, "message_reactions")
        if (!_infoMessageReactions.equals(_existingMessageReactions)) {
          return RoomOpenDelegate.ValidationResult(false,
              "message_reactions(com.example.data.local.MessageReactionEntity).\n Expected:\n"
              + _infoMessageReactions + "\n Found:\n" + _existingMessageReactions)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "tasks", "chats",
        "notifications", "media_files", "clients", "chat_groups", "group_members", "text_messages",
        "polls", "message_reactions")
  }

  public override fun clearAllTables() {
    super.performClear(false, "users", "tasks", "chats", "notifications", "media_files", "clients",
        "chat_groups", "group_members", "text_messages", "polls", "message_reactions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MediaDao::class, MediaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClientDao::class, ClientDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PollDao::class, PollDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReactionDao::class, ReactionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun userDao(): UserDao = _userDao.value

  public override fun taskDao(): TaskDao = _taskDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun notificationDao(): NotificationDao = _notificationDao.value

  public override fun mediaDao(): MediaDao = _mediaDao.value

  public override fun clientDao(): ClientDao = _clientDao.value

  public override fun pollDao(): PollDao = _pollDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun reactionDao(): ReactionDao = _reactionDao.value
}
