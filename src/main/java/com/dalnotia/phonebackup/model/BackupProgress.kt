/*
 * Describes one backup run at a moment in time: its phase, item and byte counts, the current
 * remote path, the start time and an optional message.
 */
package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/**
 * Decoding falls back to the null or zero defaults for any defaulted field that the input omits.
 */
@Serializable
data class BackupProgress(
    val runId: String,
    val phase: RunPhase,
    val totalItems: Int,
    val completedItems: Int,
    val totalBytes: Long,
    val uploadedBytes: Long,
    val currentRemotePath: String? = null,
    val startedEpochMs: Long,
    val message: String? = null,
    val usedBytes: Long = 0,
    val quotaBytes: Long = 0,
    val skippedItems: Int = 0,
    val skippedBytes: Long = 0,
)
