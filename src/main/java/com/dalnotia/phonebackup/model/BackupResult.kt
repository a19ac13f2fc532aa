/*
 * Holds a serializable summary of one backup run's phase, counts, bytes, duration and errors.
 */
package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/**
 * Errors and skip counters default to empty or zero, so input may omit them.
 */
@Serializable
data class BackupResult(
    val runId: String,
    val phase: RunPhase,
    val completedItems: Int,
    val failedItems: Int,
    val uploadedBytes: Long,
    val durationMs: Long,
    val errors: List<String> = emptyList(),
    val skippedItems: Int = 0,
    val skippedBytes: Long = 0L,
)
