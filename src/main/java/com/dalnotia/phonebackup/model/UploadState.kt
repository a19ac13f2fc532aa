/*
 * Serializable set of states one upload can be in, from pending to skipped.
 */
package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

@Serializable
enum class UploadState {
    PENDING,
    HASHING,
    ENCRYPTING,
    UPLOADING,
    PAUSED,
    VERIFYING,
    DONE,
    FAILED,
    SKIPPED
}
