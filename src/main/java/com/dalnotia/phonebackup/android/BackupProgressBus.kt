package com.dalnotia.phonebackup.android

import com.dalnotia.phonebackup.model.BackupProgress
import com.dalnotia.phonebackup.model.RunPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-process channel from the running backup to the UI; holds an IDLE value before any run. */
object BackupProgressBus {
    private val idle = BackupProgress(
        runId = "",
        phase = RunPhase.IDLE,
        totalItems = 0,
        completedItems = 0,
        totalBytes = 0L,
        uploadedBytes = 0L,
        startedEpochMs = 0L,
    )
    private val _progress = MutableStateFlow(idle)
    val progress: StateFlow<BackupProgress> = _progress.asStateFlow()

    fun publish(progress: BackupProgress) {
        _progress.value = progress
    }

    /** Back to IDLE, so a new run is not shown with the last run's outcome before it starts. */
    fun reset() = publish(idle)
}
