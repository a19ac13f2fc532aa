/*
 * Holds one item's upload progress as an immutable record that kotlinx.serialization can encode
 * and decode.
 */
package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/**
 * segmentSizeBytes defaults to 1024 × 1024 = 1,048,576, and input being decoded may omit any field
 * that has a default.
 */
@Serializable
data class UploadCheckpoint(
    val itemId: String,
    val remotePath: String,
    val totalBytes: Long,
    val ciphertextOffset: Long,
    val lastCompleteFrameIndex: Int,
    val segmentSizeBytes: Int = 1024 * 1024,
    val streamHeaderB64: String? = null,
    val segmentNoncePrefixB64: String? = null,
    val kdfParamsCanonical: String? = null,
    val state: UploadState,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val updatedEpochMs: Long
)
