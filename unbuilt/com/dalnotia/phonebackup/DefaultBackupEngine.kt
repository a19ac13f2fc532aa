/*
 * Tracks one backup run's progress in a state flow and drives an upload queue through time-boxed
 * windows. The `scan` method fills the queue and records totals, and `runWindow` then runs the
 * queue until the deadline or until the pause or cancel flag stops it. After each window it picks
 * the final phase from those flags and the queue's pending count. The `pause` and `cancel` methods
 * only set a flag and emit a phase, and the queue sees the flags through the `shouldContinue`
 * lambda passed to `runUntil`.
 */
package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.BackupProgress
import com.dalnotia.phonebackup.model.RunPhase
import com.dalnotia.phonebackup.model.SftpConfig
import com.dalnotia.phonebackup.model.UploadCheckpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

/**
 * Concrete [BackupEngine] glue around [UploadQueue] + [SourceScanner]. Owns the
 * [MutableStateFlow] of [BackupProgress] and exposes [pause] / [cancel] flags that the
 * upload queue polls while running.
 *
 * Its single job is to translate scheduler intent (`runWindow`) into a series of
 * queue calls plus progress emissions.
 */
class DefaultBackupEngine(
    private val scanner: SourceScanner,
    private val queue: UploadQueue,
    private val runId: String = "run-${Clock.System.now().toEpochMilliseconds()}",
) : BackupEngine {

    private val _progress = MutableStateFlow(
        BackupProgress(
            runId = runId,
            phase = RunPhase.IDLE,
            completedItems = 0,
            totalItems = 0,
            completedBytes = 0L,
            totalBytes = 0L,
            currentPath = null,
            windowStartedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            message = null,
        ),
    )
    override val progress: Flow<BackupProgress> = _progress.asStateFlow()

    /**
     * Both flags are volatile so that writes from `pause` or `cancel` are seen by the
     * `shouldContinue` lambda, even when it runs on another thread.
     */
    @Volatile private var paused: Boolean = false
    @Volatile private var cancelled: Boolean = false

    /**
     * Scans with the scanner passed in as a parameter, not the one given to the constructor, and
     * enqueues every item it finds.
     */
    override suspend fun scan(scanner: SourceScanner): List<BackupItem> {
        _progress.update { it.copy(phase = RunPhase.SCANNING, message = "Scanning sources") }
        val items = scanner.scanSources()
        queue.enqueue(items)
        val totalBytes = items.sumOf { it.sizeBytes }
        _progress.update {
            it.copy(totalItems = items.size, totalBytes = totalBytes, message = "Scanned ${items.size} item(s)")
        }
        return items
    }

    override suspend fun runWindow(config: SftpConfig, deadlineEpochMs: Long): Boolean {
        // `cancelled` is never reset, so once `cancel` has run, every later window returns false
        // at once.
        if (cancelled) {
            _progress.update { it.copy(phase = RunPhase.CANCELLED, message = "Run cancelled") }
            return false
        }
        // Clearing `paused` here means a pause from an earlier window does not stop this one.
        paused = false
        _progress.update { it.copy(phase = RunPhase.RUNNING, message = "Uploading") }

        val completedThisWindow = try {
            queue.runUntil(
                deadlineEpochMs = deadlineEpochMs,
                shouldContinue = { !paused && !cancelled },
                onCheckpoint = { checkpoint -> emitCheckpoint(checkpoint) },
            )
        } catch (t: Throwable) {
            // The failure is recorded in the progress flow and then rethrown, so the caller still
            // gets the exception.
            _progress.update { it.copy(phase = RunPhase.FAILED, message = "Window failed: ${t.message}") }
            throw t
        }

        // The count adds up across windows: 3 items in the first window and 2 in the second give
        // 5.
        _progress.update {
            it.copy(completedItems = it.completedItems + completedThisWindow)
        }

        val remaining = queue.pendingCount()
        // The order decides the result: cancel wins over pause, and pause wins over completion. A
        // cancelled run with 0 items left still reports CANCELLED and returns false.
        return when {
            cancelled -> {
                _progress.update { it.copy(phase = RunPhase.CANCELLED, message = "Run cancelled") }
                false
            }
            paused -> {
                _progress.update { it.copy(phase = RunPhase.PAUSED, message = "Run paused") }
                false
            }
            remaining == 0 -> {
                _progress.update { it.copy(phase = RunPhase.COMPLETED, message = "Backup complete") }
                true
            }
            else -> {
                // When the deadline passes with items still queued, the run is shown as PAUSED and
                // false is returned.
                _progress.update { it.copy(phase = RunPhase.PAUSED, message = "Window elapsed; $remaining item(s) pending") }
                false
            }
        }
    }

    override suspend fun pause() {
        paused = true
        _progress.update { it.copy(phase = RunPhase.PAUSED, message = "Pause requested") }
    }

    override suspend fun cancel() {
        cancelled = true
        _progress.update { it.copy(phase = RunPhase.CANCELLED, message = "Cancel requested") }
    }

    /**
     * Only the path and message change here; the item counts are updated once the window ends.
     */
    private fun emitCheckpoint(checkpoint: UploadCheckpoint) {
        _progress.update { current ->
            current.copy(
                currentPath = checkpoint.remotePath,
                message = "Uploading ${checkpoint.remotePath}",
            )
        }
    }
}
