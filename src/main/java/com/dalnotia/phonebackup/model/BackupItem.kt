package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/** One file the app can back up. */
@Serializable
data class BackupItem(
    val id: String,
    /** Android-side identifier. */
    val sourcePath: String,
    /** Destination relative path. */
    val remotePath: String,
    val sizeBytes: Long,
    val lastModifiedEpochMs: Long,
    val sha256: String? = null,
    /** Best-effort MIME type. */
    val mime: String? = null,
    /** Best-effort display name. */
    val displayName: String? = null,
)
