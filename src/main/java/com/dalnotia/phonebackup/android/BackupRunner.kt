/*
 * Runs one encrypted backup over SFTP. It connects with a host-key pinning verifier and opens the
 * remote vault to get the data key. Each item is then streamed through the encryptor into a
 * ".part" file, its remote size is checked, and it is finalized. run owns all per-run state
 * (counters, quota estimates and the progress snapshot) and reports every change through
 * onProgress; uploadOneItem handles a single item and returns its ciphertext size. The order is
 * fixed: connect, then open the vault, then upload, and finally wipe the secrets and disconnect
 * whatever the outcome.
 */
package com.dalnotia.phonebackup.android

import android.content.Context
import android.util.Log
import com.dalnotia.phonebackup.AndroidCryptoBox
import com.dalnotia.phonebackup.Dek
import com.dalnotia.phonebackup.HostKeyVerifier
import com.dalnotia.phonebackup.QuotaGuard
import com.dalnotia.phonebackup.SshjSftpClient
import com.dalnotia.phonebackup.VaultManager
import com.dalnotia.phonebackup.VaultPassphraseMismatchException
import com.dalnotia.phonebackup.VaultUnsupportedException
import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.BackupProgress
import com.dalnotia.phonebackup.model.BackupResult
import com.dalnotia.phonebackup.model.RunPhase
import com.dalnotia.phonebackup.model.SftpConfig
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

/**
 * Android orchestrator for a backup run.
 *
 * **Flow:** connect SFTP and open the vault → upload each [BackupItem] as encrypted
 * chunks to `"<remote>.enc.part"`, verify the size, then finalize to `"<remote>.enc"`.
 * Per-item failures are counted and skipped; the `isActive` check of [run] stops the
 * run between items.
 *
 * **Streaming:** file bytes flow `InputStream` → encryptor → cipher chunks → remote
 * write handle — plaintext is never held whole.
 */
class BackupRunner(
    private val context: Context,
    private val reader: AndroidSourceReader = AndroidSourceReader(context),
) {

    /**
     * Run one full backup for [items] under [passphrase].
     *
     * @param passphrase zeroed in `finally`.
     * @param onProgress invoked with phase-graded progress.
     * @param isActive cooperative cancel check; when false, stops before the
     *   next item and returns [RunPhase.PAUSED].
     */
    suspend fun run(
        items: List<BackupItem>,
        passphrase: CharArray,
        config: SftpConfig,
        onProgress: (BackupProgress) -> Unit = {},
        isActive: () -> Boolean = { true },
    ): BackupResult {
        // runId and startMs come from two separate clock reads, so they can differ slightly; only
        // startMs feeds durationMs.
        val runId = "run-${Clock.System.now().toEpochMilliseconds()}"
        val startMs = Clock.System.now().toEpochMilliseconds()
        // totalBytes sums plaintext sizes, while uploaded counts ciphertext, so uploadedBytes need
        // not equal totalBytes when the run ends.
        val totalBytes = items.sumOf { it.sizeBytes }
        var completed = 0
        var failed = 0
        var uploaded = 0L
        val errors = ArrayList<String>()

        // Declared outside the try so finally can zero the key; it stays null if connect or
        // openVault throws, and the wipe is then skipped.
        var dek: Dek? = null

        // progress is an immutable snapshot replaced via copy, so each onProgress call gets the
        // state at that moment, and fields not named in a copy keep their earlier values.
        var progress = BackupProgress(
            runId = runId,
            phase = RunPhase.RUNNING,
            totalItems = items.size,
            completedItems = 0,
            totalBytes = totalBytes,
            uploadedBytes = 0L,
            currentRemotePath = null,
            startedEpochMs = startMs,
            message = "Starting backup",
            usedBytes = 0L,
            quotaBytes = QuotaGuard.QUOTA_BYTES,
        )
        onProgress(progress)

        val box = AndroidCryptoBox()
        val client = SshjSftpClient()
        val verifier = pinningVerifier(config.pinnedHostKeyFingerprint)

        // Quota state.
        var usedBase = 0L
        // usedEst starts at the measured remote usage and grows by each item's ciphertext, so it
        // always equals usedBase plus uploaded; it only feeds usedBytes, while the quota check
        // takes usedBase and uploaded directly.
        var usedEst = 0L
        var skipped = 0
        var skippedBytes = 0L
        var limitReached = false

        // The try is an expression: the normal path and every catch branch each yield the
        // BackupResult that run returns.
        return try {
            // Must come first, because openVault reads and writes the vault through this connected
            // client.
            client.connect(config, verifier)
            val vaultManager = VaultManager(client, box)
            val vault = vaultManager.openVault(passphrase, config.remoteBaseDir)
            dek = vault.dek

            // Tell the user when an unreadable key file was set aside and a fresh vault started.
            vault.preservedCorruptPath?.let { preserved ->
                progress = progress.copy(
                    message = "Previous backup key file was unreadable — kept a copy at " +
                        "$preserved and started a fresh vault",
                )
                onProgress(progress)
            }

            // If the usage query throws, usage counts as 0, so the quota check starts from an
            // empty remote.
            usedBase = runCatching { client.totalUsageBytes(config.remoteBaseDir) }.getOrDefault(0L)
            usedEst = usedBase
            progress = progress.copy(
                message = "Checking your backup space",
                usedBytes = usedEst,
            )
            onProgress(progress)

            // index counts items already handled, whether they succeeded or failed, so it is the
            // position of the next item; the pause message and the skipped sublist rely on that.
            var index = 0
            for (item in items) {
                // Checked only between items, so an upload in progress is never interrupted by
                // this flag.
                if (!isActive()) {
                    progress = progress.copy(
                        phase = RunPhase.PAUSED,
                        message = "Stopped after $index of ${items.size} — will resume next window",
                    )
                    onProgress(progress)
                    break
                }
                // Stop before an item that would push usage past the quota.
                if (QuotaGuard.wouldExceed(usedBase, uploaded, item.sizeBytes)) {
                    // The sublist includes the current item, so with 10 items and index 7, skipped
                    // is 3 and skippedBytes is the plaintext size of those three.
                    val remaining = items.subList(index, items.size)
                    skipped = remaining.size
                    skippedBytes = remaining.sumOf { it.sizeBytes }
                    limitReached = true
                    progress = progress.copy(
                        phase = RunPhase.LIMIT_REACHED,
                        currentRemotePath = null,
                        message = QuotaGuard.friendlyLimitMessage(skipped),
                        usedBytes = usedEst,
                        skippedItems = skipped,
                        skippedBytes = skippedBytes,
                    )
                    onProgress(progress)
                    break
                }
                val itemLabel = displayName(item)
                progress = progress.copy(
                    currentRemotePath = item.remotePath,
                    message = "Uploading $itemLabel",
                )
                onProgress(progress)
                try {
                    val cipherWritten = uploadOneItem(client, box, dek, item)
                    // Both totals grow by the returned ciphertext size rather than item.sizeBytes,
                    // so the quota check sees what actually landed on the remote.
                    uploaded += cipherWritten
                    usedEst += cipherWritten
                    completed++
                    progress = progress.copy(
                        completedItems = completed,
                        uploadedBytes = uploaded,
                        message = "Backed up $itemLabel ($completed/${items.size})",
                        usedBytes = usedEst,
                    )
                    onProgress(progress)
                    // index also advances in the generic failure branch, so it stays aligned with
                    // the loop position either way.
                    index++
                } catch (ce: CancellationException) {
                    // Rethrown before the Throwable catch below so coroutine cancellation is not
                    // counted as an item failure; moving that catch above this one would swallow
                    // it.
                    throw ce
                } catch (e: VaultPassphraseMismatchException) {
                    throw e // bubble to outer handler → wrong-passphrase FAILED
                } catch (e: VaultUnsupportedException) {
                    // Like a passphrase mismatch, this ends the whole run through the outer
                    // handler instead of skipping one item.
                    throw e
                } catch (t: Throwable) {
                    failed++
                    index++
                    errors.add("${item.id}: ${t.message?.take(200) ?: t.javaClass.simpleName}")
                    Log.e(TAG, "Item failed (${item.remotePath}) — continuing", t)
                    progress = progress.copy(
                        message = "Failed ${displayName(item)} — continuing",
                    )
                    onProgress(progress)
                }
            }
            // Branch order matters: a quota stop wins over a pause. isActive is asked again here,
            // so a flag turned false after the last item still reports PAUSED. An empty list gives
            // COMPLETED. With 3 items, 2 failures and 1 success give COMPLETED, while 3 failures
            // give FAILED.
            val finalPhase = when {
                limitReached -> RunPhase.LIMIT_REACHED
                !isActive() -> RunPhase.PAUSED
                failed == 0 -> RunPhase.COMPLETED
                completed > 0 -> RunPhase.COMPLETED
                else -> RunPhase.FAILED
            }
            // The else branch covers FAILED, reached only when every attempted item failed.
            val finalMessage = when (finalPhase) {
                RunPhase.LIMIT_REACHED -> QuotaGuard.friendlyLimitMessage(skipped)
                RunPhase.COMPLETED -> if (failed == 0) {
                    "Backup complete ($completed file(s))"
                } else {
                    "Backup finished with $failed error(s) ($completed uploaded)"
                }
                RunPhase.PAUSED -> "Backup paused — will resume"
                else -> "Backup failed"
            }
            progress = progress.copy(phase = finalPhase, message = finalMessage)
            onProgress(progress)

            // Only this result carries the skipped counts; the error branches below do not pass
            // them.
            BackupResult(
                runId = runId,
                phase = finalPhase,
                completedItems = completed,
                failedItems = failed,
                uploadedBytes = uploaded,
                durationMs = Clock.System.now().toEpochMilliseconds() - startMs,
                errors = errors,
                skippedItems = skipped,
                skippedBytes = skippedBytes,
            )
        } catch (ce: CancellationException) {
            // Cancellation skips the final progress report, but finally still wipes the secrets
            // and disconnects.
            throw ce
        } catch (e: VaultPassphraseMismatchException) {
            progress = progress.copy(
                phase = RunPhase.FAILED,
                message = "Wrong passphrase — this backup was created with a different passphrase. Nothing was changed.",
            )
            onProgress(progress)
            // failedItems adds one for the run-level failure on top of any per-item failures
            // counted before it.
            BackupResult(
                runId = runId,
                phase = RunPhase.FAILED,
                completedItems = completed,
                failedItems = failed + 1,
                uploadedBytes = uploaded,
                durationMs = Clock.System.now().toEpochMilliseconds() - startMs,
                errors = errors + (e.message ?: "vault passphrase mismatch"),
            )
        } catch (e: VaultUnsupportedException) {
            progress = progress.copy(
                phase = RunPhase.FAILED,
                message = "This backup vault needs a newer app version — nothing was changed.",
            )
            onProgress(progress)
            BackupResult(
                runId = runId,
                phase = RunPhase.FAILED,
                completedItems = completed,
                failedItems = failed + 1,
                uploadedBytes = uploaded,
                durationMs = Clock.System.now().toEpochMilliseconds() - startMs,
                errors = errors + (e.message ?: "vault kdf params unsupported"),
            )
        } catch (t: Throwable) {
            Log.e(TAG, "Backup run failed (run=$runId)", t)
            // Truncated the same way as per-item errors, and used both in the progress message and
            // as the last entry of errors.
            val msg = t.message?.take(200) ?: t.javaClass.simpleName
            progress = progress.copy(phase = RunPhase.FAILED, message = "Backup failed: $msg")
            onProgress(progress)
            BackupResult(
                runId = runId,
                phase = RunPhase.FAILED,
                completedItems = completed,
                failedItems = failed + 1,
                uploadedBytes = uploaded,
                durationMs = Clock.System.now().toEpochMilliseconds() - startMs,
                errors = errors + msg,
            )
        } finally {
            // Overwrites the caller's array on every path, including cancellation, so callers must
            // not reuse the passphrase after run returns.
            passphrase.fill(' ')
            // Zeroes the key bytes in place once the vault has been opened; nothing after this
            // line may use dek.
            dek?.let { it.keyBytes.fill(0) }
            // Disconnect errors are swallowed so they cannot replace the computed result or an
            // exception already in flight.
            runCatching { client.disconnect() }
        }
    }

    /**
     * Stream one [BackupItem] to `"<remote>.enc"` via a `".part"` file and
     * return the **ciphertext bytes** uploaded (so the caller's usage estimate
     * is honest). Size mismatch → [IllegalStateException].
     */
    private suspend fun uploadOneItem(
        client: SshjSftpClient,
        box: AndroidCryptoBox,
        dek: Dek,
        item: BackupItem,
    ): Long {
        // For remotePath "photos/a.jpg", this gives "photos/a.jpg.enc", and the part file is
        // "photos/a.jpg.enc.part".
        val finalRemote = "${item.remotePath}$ENC_SUFFIX"
        val partRemote = "$finalRemote$PART_SUFFIX"

        // Ensure the parent directory exists on the remote side.
        finalRemote.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }?.let {
            client.ensureRemoteDir(it)
        }
        // Clear any stale partial from a prior crashed attempt.
        client.delete(partRemote)

        val encryptor = box.encryptingStream(dek)
        // Opened at offset 0, right after the stale part file is deleted, so the ciphertext is
        // written from the start of the file.
        val out = client.openAppendStream(partRemote, 0L)
        var cipherWritten = 0L
        // On any failure the remote handle is closed too, so a failed item leaves no open handle.
        val input = try {
            // The source is opened after the remote handle, so if opening it fails, that handle
            // must be closed here before rethrowing.
            reader.open(item)
        } catch (t: Throwable) {
            runCatching { out.close() }
            throw t
        }
        try {
            val buf = ByteArray(READ_CHUNK)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // A zero-length read carries no data, so it is skipped without calling the
                // encryptor.
                if (n == 0) continue
                // update can return an empty array while it buffers input; only non-empty frames
                // are written and counted in cipherWritten.
                val frame = encryptor.update(buf, n)
                if (frame.isNotEmpty()) {
                    out.writeChunk(frame, frame.size)
                    cipherWritten += frame.size
                }
            }
            // finish emits whatever the encryptor still holds; it must run after the last update
            // and before the stream is flushed.
            val tail = encryptor.finish()
            if (tail.isNotEmpty()) {
                out.writeChunk(tail, tail.size)
                cipherWritten += tail.size
            }
            out.flush()
        } catch (t: Throwable) {
            // On a read, encrypt or write failure, the handle is closed and the error rethrown;
            // the ".part" file stays on the remote until the next attempt deletes it.
            runCatching { out.close() }
            throw t
        } finally {
            // Failures closing the local source are ignored.
            try {
                input.close()
            } catch (ignored: Throwable) {
            }
        }
        // Closed before the size check so remoteSize reflects the completed file.
        out.close()

        val remoteSize = client.remoteSize(partRemote)
        // A mismatch throws, which run counts as an item failure; finalizeUpload is then never
        // reached, so no ".enc" is produced for this attempt.
        if (remoteSize != cipherWritten) {
            throw IllegalStateException(
                "Ciphertext size mismatch for ${item.id}: wrote=$cipherWritten remote=$remoteSize",
            )
        }
        // Reached only after the sizes match, so the final name appears only for a full-length
        // ciphertext.
        client.finalizeUpload(partRemote, finalRemote)
        return cipherWritten
    }

    /**
     * pinned comes straight from config.pinnedHostKeyFingerprint and may be null.
     */
    private fun pinningVerifier(pinned: String?): HostKeyVerifier = PinningVerifier(pinned)

    /** Short, user-facing name (last path segment) for notifications / messages. */
    private fun displayName(item: BackupItem): String =
        item.remotePath.substringAfterLast('/').ifEmpty { item.id }

    companion object {
        /**
         * Tag used for the Log.e calls in run.
         */
        private const val TAG = "BackupRunner"

        /** Read/encrypt buffer size. */
        const val READ_CHUNK: Int = 65_536

        /** Suffix of the final encrypted file name. */
        const val ENC_SUFFIX: String = ".enc"

        /** Ciphertext part-file suffix; renamed to the final `.enc` name on success. */
        const val PART_SUFFIX: String = ".part"

    }
}
