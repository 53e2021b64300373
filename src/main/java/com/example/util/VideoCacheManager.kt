/*
 * Provides one shared Media3 disk cache for video and builds data source factories that read
 * through it. getCache creates the SimpleCache in the app cache directory on its first call, and
 * getCacheDataSourceFactory puts that cache in front of an HTTP upstream, so every factory shares
 * one cache.
 */
package com.example.util

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object VideoCacheManager {
    @Volatile private var simpleCache: SimpleCache? = null

    /**
     * Returns the singleton app-wide SimpleCache.
     * Uses a 200 MB LRU eviction cap.
     */
    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (simpleCache == null) {
            // The provider outlives any single screen, so it gets the application context.
            val appCtx = context.applicationContext
            val dbProvider = StandaloneDatabaseProvider(appCtx)
            val cacheDir = File(appCtx.cacheDir, "video_cache")
            // 200 × 1024 × 1024 = 209,715,200 bytes, after which least recently used content is
            // evicted.
            val evictor = LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024) // 200 MB
            simpleCache = SimpleCache(cacheDir, evictor, dbProvider)
        }
        return simpleCache!!
    }

    fun getCacheDataSourceFactory(context: Context): CacheDataSource.Factory {
        val cache = getCache(context)
        val upstreamFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
