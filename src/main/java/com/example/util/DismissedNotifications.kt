package com.example.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which notification-center items the user has cleared, keyed by a stable key
 * or, for items without one, by a derived composite signature.
 *
 * Stored in its own preferences namespace (`studio_settings` → `dismissed_notifications`).
 */
object DismissedNotifications {
    private const val PREFS_NAME = "studio_settings"
    private const val KEY = "dismissed_notifications"

    /** Ceiling so the set can't grow without bound; oldest drop first. */
    private const val MAX_REMEMBERED = 3000

    /**
     * Once loaded, the cache is the source of truth and preferences are not re-read.
     */
    @Volatile private var cache: LinkedHashSet<String>? = null

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Composite signature for items that have no stable key. */
    fun keyOf(title: String, message: String, timestamp: Long): String =
        "$title|$message|$timestamp"

    @Synchronized
    private fun load(context: Context): LinkedHashSet<String> {
        cache?.let { return it }
        val set = LinkedHashSet<String>()
        try {
            // Copied out because the platform's returned set must not be modified. Stored string
            // sets keep no order, so after a reload the trim order is whatever this set iterates.
            prefs(context).getStringSet(KEY, null)?.let { set.addAll(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cache = set
        return set
    }

    @Synchronized
    fun isDismissed(context: Context, title: String, message: String, timestamp: Long): Boolean =
        keyOf(title, message, timestamp) in load(context)

    @Synchronized
    fun isDismissed(context: Context, key: String): Boolean = key in load(context)

    /**
     * Remember many keys and persist once. Re-inserting moves an already-present key to
     * most-recent so trimming drops the oldest entries.
     */
    @Synchronized
    fun remember(context: Context, keys: Collection<String>) {
        if (keys.isEmpty()) return
        val set = load(context)
        keys.forEach { set.remove(it) }
        set.addAll(keys)
        // Drops from the front. For example, 2999 stored plus 3 new keys removes the 2 oldest.
        while (set.size > MAX_REMEMBERED) {
            set.remove(set.firstOrNull() ?: break)
        }
        try {
            // Persists a copy rather than the live cache that later calls keep mutating.
            prefs(context).edit().putStringSet(KEY, set.toSet()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun remember(context: Context, title: String, message: String, timestamp: Long) {
        remember(context, listOf(keyOf(title, message, timestamp)))
    }
}
