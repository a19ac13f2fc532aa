package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.BackupItem

/**
 * Enumerates SAF selections and opens per-item read handles on them.
 */
interface SourceScanner {
    /**
     * Walk every configured selection root and return a [BackupItem] per
     * backupable file.
     *
     * SAF-only contract: every returned item is rooted at a `content://` URI
     * the user picked. Implementations must NOT enumerate File paths or other
     * direct-filesystem APIs.
     */
    suspend fun scanSources(): List<BackupItem>

    /**
     * Open a short-lived read-only handle on [item]'s contents. May be a
     * [ContentResolver] fd for SAF entries; cheap to call once per item per
     * pipeline pass.
     */
    suspend fun openSource(item: BackupItem): SourceReadHandle
}
