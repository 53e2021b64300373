/*
 * Declares the Room database over eleven entity tables at schema version 7. getDatabase hands out
 * a single shared instance per process, and callers reach every table through the abstract DAO
 * accessors, whose implementations Room generates.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Any version change without a matching migration falls through to the destructive fallback below,
 * which drops and recreates all tables, so the stored data is lost.
 */
@Database(
    entities = [
        UserEntity::class,
        ClientEntity::class,
        ChatMessageEntity::class,
        ChatGroupEntity::class,
        GroupMemberEntity::class,
        TextMessageEntity::class,
        MediaEntity::class,
        AppNotificationEntity::class,
        TaskEntity::class,
        PollEntity::class,
        MessageReactionEntity::class
    ],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun clientDao(): ClientDao
    abstract fun chatDao(): ChatDao
    abstract fun groupDao(): GroupDao
    abstract fun mediaDao(): MediaDao
    abstract fun notificationDao(): NotificationDao
    abstract fun taskDao(): TaskDao
    abstract fun pollDao(): PollDao
    abstract fun reactionDao(): ReactionDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked read on other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // A thread that waited for the lock takes the instance the first one built.
                INSTANCE?.let { return it }
                // The application context is used so the long-lived singleton keeps no reference
                // to a shorter-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "production_studio_db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                // Once this is set, later calls return at the first check without taking the lock.
                INSTANCE = instance
                instance
            }
        }
    }
}
