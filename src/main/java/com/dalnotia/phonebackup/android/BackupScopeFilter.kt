package com.dalnotia.phonebackup.android

import com.dalnotia.phonebackup.model.BackupItem

/**
 * Keeps the backup setup code out of a backup: it works like a key, so it is never uploaded.
 *
 * The rule: an item is a setup artifact when its name (the display name, else the last segment of
 * its remote path) contains "setup", ignoring case, and it is an image or a text file
 * (MIME type `image/` or `text/`) of at most [MAX_ARTIFACT_BYTES]. Everything else is kept.
 */
object BackupScopeFilter {

    /** A QR picture or a text file holding a setup code is small. */
    const val MAX_ARTIFACT_BYTES: Long = 1L shl 20

    data class Result(val kept: List<BackupItem>, val excludedCount: Int)

    fun filter(items: List<BackupItem>): Result {
        val kept = items.filterNot(::isSetupArtifact)
        return Result(kept, items.size - kept.size)
    }

    private fun isSetupArtifact(item: BackupItem): Boolean {
        val name = item.displayName ?: item.remotePath.substringAfterLast('/')
        val mime = item.mime.orEmpty()
        return name.contains("setup", ignoreCase = true) &&
            (mime.startsWith("image/") || mime.startsWith("text/")) &&
            item.sizeBytes <= MAX_ARTIFACT_BYTES
    }
}
