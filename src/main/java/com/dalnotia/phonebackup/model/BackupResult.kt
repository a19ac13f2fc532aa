package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields let payloads without errors or skip counts still decode.
 */
@Serializable
data class BackupResult(
    val runId: String,
    val phase: RunPhase,
    val itemsSucceeded: Int,
    val itemsFailed: Int,
    val bytesUploaded: Long,
    val durationMs: Long,
    val errors: List<String> = emptyList(),
    val itemsSkipped: Int = 0,
    val bytesSkipped: Long = 0L,
)
