package com.dalnotia.phonebackup.android

import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.SftpConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Single-use in-memory store of the runtime secrets (passphrase + SFTP config) for one backup
 * run, keyed by run id. [consume] hands the payload out and removes the entry; [clear] removes
 * a pending payload and zeroises its passphrase.
 */
internal object BackupCredentials {

    class Payload(
        val items: List<BackupItem>,
        /** Passphrase as a char buffer so it can be overwritten after use (String is immutable). */
        val passphrase: CharArray,
        val config: SftpConfig,
    )

    private val runs = ConcurrentHashMap<String, Payload>()

    fun put(runId: String, payload: Payload) {
        // A second put for the same run id replaces the earlier payload without zeroising its
        // passphrase.
        runs[runId] = payload
    }

    /** Removes and returns the payload for [runId], or null if it was already consumed. */
    fun consume(runId: String): Payload? = runs.remove(runId)

    /** Removes the pending payload for [runId] (if any) and zeroises its passphrase. */
    fun clear(runId: String) {
        // Removal happens before zeroising, so a concurrent consume gets either the intact payload
        // or null, never a half-cleared one. An entry already consumed is left untouched here.
        runs.remove(runId)?.let { zeroize(it) }
    }

    /**
     * Overwrites the passphrase in place. Any holder of the same array then sees only NUL
     * characters.
     */
    fun zeroize(payload: Payload) {
        payload.passphrase.fill('\u0000')
    }
}
