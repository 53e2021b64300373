/*
 * Application entry point that initializes cloud sync, then registers a network-constrained
 * periodic sync job with WorkManager on each process start. It also supplies a default WorkManager
 * configuration and a fixed attribution tag.
 */
package com.example

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.example.util.CloudSyncManager
import com.example.util.SyncWorker
import java.util.concurrent.TimeUnit

class MyApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration (no library manifest merge starts it here).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Tag attached to operations performed through this application context.
     */
    override fun getAttributionTag(): String? = "media_attribution"

    override fun onCreate() {
        super.onCreate()
        CloudSyncManager.init(this)

        val workManager = WorkManager.getInstance(this)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is WorkManager's minimum periodic interval; shorter values are raised to
        // it.
        val syncRequest = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already scheduled job with this name untouched, so enqueueing on every
        // launch neither duplicates it nor resets its timer.
        workManager.enqueueUniquePeriodicWork(
            "workspace_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            syncRequest
        )
    }
}
