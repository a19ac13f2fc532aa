package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.SftpConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory only store for the secrets a run needs (items, encryption
 * passphrase and [SftpConfig]), keyed by `runId`. Nothing is written to disk;
 * whenever an entry is replaced or removed its passphrase is overwritten.
 */
object RunCredentialsStore {
    /** Max age for a stored run's secrets (6 h). */
    const val DEFAULT_TTL_MS: Long = 6L * 60L * 60L * 1000L

    /**
     * Concurrent map so put, borrow and complete can run from different threads without external
     * locking.
     */
    private val runs = ConcurrentHashMap<String, Entry>()

    /**
     * Stores the secrets for [runId]; any displaced entry has its passphrase
     * overwritten.
     */
    fun put(runId: String, payload: Payload) = put(runId, payload, System.currentTimeMillis())

    /** Variant of [put] with an explicit clock value. */
    internal fun put(runId: String, payload: Payload, nowMs: Long) {
        // The replaced entry's passphrase is wiped; a caller still holding that Payload sees
        // blanks.
        runs.put(runId, Entry(payload, nowMs))?.let { zeroize(it.payload) }
    }

    /**
     * Borrows the secrets for [runId] WITHOUT removing them. Returns null when
     * absent or older than [DEFAULT_TTL_MS]; stale entries are cleared on the
     * way out.
     */
    fun borrow(runId: String): Borrowed? = borrow(runId, System.currentTimeMillis())

    /** Variant of [borrow] with an explicit clock value. */
    internal fun borrow(runId: String, nowMs: Long): Borrowed? {
        val entry = runs[runId] ?: return null
        // Age is measured from the last put; borrowing does not refresh it. Exactly 6 h old is
        // still valid.
        if (nowMs - entry.storedAtMs > DEFAULT_TTL_MS) {
            // Expired secrets are removed and wiped at once rather than left until complete is
            // called.
            complete(runId)
            return null
        }
        // The passphrase is copied so wiping the stored entry never clears a caller's copy; the
        // caller must wipe its own copy.
        return Borrowed(entry.payload.items, entry.payload.passphrase.copyOf(), entry.payload.config)
    }

    /** Removes the entry for [runId] and overwrites its passphrase. Idempotent. */
    fun complete(runId: String) {
        runs.remove(runId)?.let { zeroize(it.payload) }
    }

    /** Overwrites the stored passphrase. */
    private fun zeroize(payload: Payload) {
        // Blanks with spaces rather than zeros; the array length stays the same.
        payload.passphrase.fill(' ')
    }

    /** The stored trio for a single run. */
    class Payload(
        val items: List<BackupItem>,
        val passphrase: CharArray,
        val config: SftpConfig,
    )

    /** A borrowed view; [passphrase] is a copy owned by the caller. */
    class Borrowed(
        val items: List<BackupItem>,
        val passphrase: CharArray,
        val config: SftpConfig,
    )

    private class Entry(
        val payload: Payload,
        val storedAtMs: Long,
    )
}
