package com.dalnotia.phonebackup.android

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import com.dalnotia.phonebackup.BackupConstraints
import com.dalnotia.phonebackup.RunCredentialsStore
import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.SftpConfig

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Entry point for starting backup runs immediately.
 *
 * Each call enqueues a one-shot [OneTimeWorkRequest] under the
 * `UNIQUE_IMMEDIATE` name with [ExistingWorkPolicy.KEEP], so while a run is
 * already queued or running the new request is dropped.
 */
object BackupController {

    const val UNIQUE_IMMEDIATE = "phonebackup-immediate"
    const val TAG_BACKUP = "phonebackup"

    /**
     * Stash this run's heavy inputs and enqueue [BackupWorker]. Returns the
     * `WorkInfo.id` for the caller to observe; the run is fire-and-forget
     * from the caller's point of view.
     */
    fun startBackupNow(
        context: Context,
        items: List<BackupItem>,
        passphrase: CharArray,
        config: SftpConfig,
        constraints: BackupConstraints = BackupConstraints(),
    ): UUID {
        // The random UUID keeps each stash key distinct, and only this id travels in the
        // WorkManager input data.
        val runId = "run-" + UUID.randomUUID()
        RunCredentialsStore.put(
            runId,
            RunCredentialsStore.Payload(
                items,
                passphrase,
                config,
            ),
        )
        // The runId is recorded before enqueueing so that cancel can always scrub it, including
        // for a request that KEEP drops.
        synchronized(stashedRuns) {
            stashedRuns.add(runId)
        }

        val request = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(constraints.toWorkManager())
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                5L,
                TimeUnit.MINUTES,
            )
            .setInputData(Data.Builder().putString("runId", runId).build())
            // Expedited work allows only network and storage constraints, so a run that waits for
            // charging or an idle device is enqueued as ordinary work.
            .apply {
                if (!constraints.requiresCharging && !constraints.requiresDeviceIdle) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .addTag(TAG_BACKUP)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.KEEP,
            request,
        )
        return request.id
    }

    /**
     * Cancels the immediate one-shot work and scrubs every stashed run's
     * credentials.
     */
    fun cancel(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(UNIQUE_IMMEDIATE)
        synchronized(stashedRuns) {
            // This runs complete on every stashed run, including runs other than the one just
            // cancelled.
            stashedRuns.forEach(RunCredentialsStore::complete)
            stashedRuns.clear()
        }
    }

    /** Tracks runIds we've stashed so [cancel] can scrub them. */
    private val stashedRuns: MutableSet<String> = mutableSetOf()

    /**
     * An unmetered requirement replaces the plain connected requirement; it does not add to it.
     */
    private fun BackupConstraints.toWorkManager(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(
                if (requiresUnmeteredNetwork) NetworkType.UNMETERED else NetworkType.CONNECTED,
            )
            .setRequiresCharging(requiresCharging)
            .setRequiresDeviceIdle(requiresDeviceIdle)
            .build()
}
