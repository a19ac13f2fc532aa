/*
 * Declares a suspendable upload queue: backup items are enqueued, then `runUntil` processes them
 * against a deadline, reporting progress as `UploadCheckpoint` values.
 */
package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.UploadCheckpoint

interface UploadQueue {
    val store: CheckpointStore
    suspend fun enqueue(items: List<BackupItem>)
    /**
     * The deadline is in epoch milliseconds; by default `shouldContinue` always returns true and
     * `onProgress` ignores each checkpoint.
     */
    suspend fun runUntil(
        deadlineEpochMs: Long,
        shouldContinue: () -> Boolean = { true },
        onProgress: (UploadCheckpoint) -> Unit = {},
    ): Int
    suspend fun pendingCount(): Int
}
