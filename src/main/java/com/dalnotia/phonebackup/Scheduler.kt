/*
 * Enqueues the backup worker with WorkManager, either once or on a repeating interval, and cancels
 * it. Both enqueue paths resolve the worker class by name, turn BackupConstraints into WorkManager
 * Constraints and tag the request.
 */
package com.dalnotia.phonebackup

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Constraint-aware scheduler for the backup worker. Uniqueness comes from
 * fixed work names, and every request is tagged [TAG_BACKUP] so [cancelAll]
 * can cancel them together.
 */
class Scheduler(private val context: Context) {

    fun scheduleImmediate(constraints: BackupConstraints) {
        val req = OneTimeWorkRequest.Builder(backupWorkerClass())
            .setConstraints(constraints.toWorkManager())
            .addTag(TAG_BACKUP)
            .build()
        // With KEEP, a request is dropped when unique work under this name is already pending or
        // running.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(UNIQUE_IMMEDIATE, ExistingWorkPolicy.KEEP, req)
    }

    fun schedulePeriodic(intervalHours: Int, constraints: BackupConstraints) {
        // Any interval below 1 becomes 1 hour; for example, 0 or -5 schedules hourly runs.
        val safeHours = intervalHours.coerceAtLeast(1).toLong()
        val req = PeriodicWorkRequest.Builder(backupWorkerClass(), safeHours, TimeUnit.HOURS)
            .setConstraints(constraints.toWorkManager())
            .addTag(TAG_BACKUP)
            .build()
        // UPDATE applies the new interval and constraints to existing periodic work of this name
        // instead of adding a second chain.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    fun cancelAll() {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_BACKUP)
    }

    /**
     * Unmetered picks UNMETERED, otherwise CONNECTED, so a network connection is always required.
     */
    private fun BackupConstraints.toWorkManager() = Constraints.Builder()
        .setRequiredNetworkType(if (requiresUnmeteredNetwork) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .setRequiresCharging(requiresCharging)
        .setRequiresDeviceIdle(requiresDeviceIdle)
        .build()

    /**
     * Resolved by name at runtime so this code has no compile-time
     * dependency on the concrete worker class.
     */
    private fun backupWorkerClass(): Class<out ListenableWorker> =
        Class.forName(BACKUP_WORKER_FQN).asSubclass(ListenableWorker::class.java)

    companion object {
        const val UNIQUE_IMMEDIATE = "phonebackup-immediate"
        const val UNIQUE_PERIODIC = "phonebackup-periodic"
        const val TAG_BACKUP = "phonebackup"
        // Class.forName throws if no class has this name, and asSubclass throws if the class is
        // not a ListenableWorker.
        const val BACKUP_WORKER_FQN =
            "com.dalnotia.phonebackup.android.BackupWorker"
    }
}
