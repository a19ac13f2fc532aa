/*
 * Queues backup items against a byte quota and uploads them over SFTP as encrypted frames that can
 * resume after an interruption. Enqueued items become PENDING checkpoints in the CheckpointStore.
 * runUntil then takes each PENDING or PAUSED checkpoint in turn until the deadline passes or
 * shouldContinue turns false. The stream header is written once at the start of the remote file,
 * and each plaintext segment becomes one encrypted frame. After every frame the checkpoint is
 * saved, so a later run can reopen the remote file at the stored ciphertext offset and go on from
 * the next frame.
 */
package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.SftpConfig
import com.dalnotia.phonebackup.model.UploadCheckpoint
import com.dalnotia.phonebackup.model.UploadState
import kotlinx.datetime.Clock
import kotlin.io.encoding.Base64

class DefaultUploadQueue(
    override val store: CheckpointStore,
    private val sftp: SftpClient,
    private val sftpConfig: SftpConfig,
    private val hostKeyVerifier: HostKeyVerifier,
    private val cipherFactory: ResumableStreamCipherFactory,
    private val quotaBytes: Long = QuotaGuard.QUOTA_BYTES,
) : UploadQueue {

    companion object {
        /**
         * Plaintext bytes per frame (1 MiB). Each checkpoint stores this value, and a resumed
         * upload uses the stored value.
         */
        const val SEGMENT_SIZE = 1024 * 1024
        const val MAX_RETRIES = 3
    }

    /**
     * Accepts candidates in order while already-pending bytes plus new bytes stay within
     * quotaBytes, and stops at the first item that would exceed it. For example, with a quota of
     * 10, 6 bytes pending and new items of 3 and 2, the first gives 9 and is accepted, and the
     * second gives 11, so it and every later item are dropped.
     */
    private suspend fun applyQuotaGuard(candidates: List<BackupItem>): List<BackupItem> {
        val existing = store.allPending()
        val pendingBytes = existing.sumOf { it.totalBytes }
        // An item already stored as pending is counted once, in pendingBytes.
        val pendingIds = existing.map { it.itemId }.toSet()
        var runningBytes = pendingBytes
        return buildList {
            for (item in candidates) {
                if (item.id !in pendingIds) runningBytes += item.sizeBytes
                if (runningBytes > quotaBytes) break
                add(item)
            }
        }
    }

    override suspend fun enqueue(items: List<BackupItem>) {
        val accepted = applyQuotaGuard(items)
        val now = Clock.System.now().toEpochMilliseconds()
        accepted.forEach { item ->
            val existing = store.get(item.id)
            // An item already queued in any state other than FAILED is left alone. A FAILED one
            // starts again from offset 0 with no stream header and keeps its retry count.
            if (existing == null || existing.state == UploadState.FAILED) {
                store.upsert(
                    UploadCheckpoint(
                        itemId = item.id,
                        remotePath = item.remotePath,
                        totalBytes = item.sizeBytes,
                        ciphertextOffset = 0L,
                        lastCompleteFrameIndex = -1,
                        segmentSizeBytes = SEGMENT_SIZE,
                        state = UploadState.PENDING,
                        retryCount = existing?.retryCount ?: 0,
                        updatedAtEpochMs = now,
                    )
                )
            }
        }
    }

    /**
     * Counts only checkpoints that runUntil would pick up; states such as FAILED or UPLOADING
     * returned by allPending are excluded.
     */
    override suspend fun pendingCount(): Int =
        store.allPending().count { it.state == UploadState.PENDING || it.state == UploadState.PAUSED }

    override suspend fun runUntil(
        deadlineEpochMs: Long,
        shouldContinue: () -> Boolean,
        onProgress: (UploadCheckpoint) -> Unit,
    ): Int {
        // Connects once per run; the same connection serves every item in the loop below.
        if (!sftp.isConnected()) sftp.connect(sftpConfig, hostKeyVerifier)
        val pending = store.allPending().filter {
            it.state == UploadState.PENDING || it.state == UploadState.PAUSED
        }
        val runId = "run-${Clock.System.now().toEpochMilliseconds()}"
        var completed = 0
        for (checkpoint in pending) {
            // Both stop conditions are checked before each item. uploadSingleItem checks them
            // again before each frame.
            if (!shouldContinue()) break
            if (Clock.System.now().toEpochMilliseconds() >= deadlineEpochMs) break
            onProgress(checkpoint)
            try {
                uploadSingleItem(checkpoint, deadlineEpochMs, shouldContinue, runId)
                // An item paused at the deadline or on request returns too, but is not completed.
                if (store.get(checkpoint.itemId)?.state == UploadState.DONE) completed++
            } catch (e: Exception) {
                // This copies the checkpoint as read before the attempt, so it replaces the PAUSED
                // record that uploadSingleItem saved and raises the retry count. lastError keeps
                // at most 500 characters.
                store.upsert(
                    checkpoint.copy(
                        state = UploadState.FAILED,
                        retryCount = checkpoint.retryCount + 1,
                        lastError = e.message?.take(500),
                        updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
                    )
                )
            }
        }
        return completed
    }

    private suspend fun uploadSingleItem(
        checkpoint: UploadCheckpoint,
        deadlineEpochMs: Long,
        shouldContinue: () -> Boolean,
        runId: String,
    ): Long {
        var checkpoint = checkpoint
        // For a path with no slash, substringBeforeLast returns the whole path.
        val remoteParent = checkpoint.remotePath.substringBeforeLast('/')
        sftp.ensureRemoteDir(remoteParent)
        // A failed size query counts as 0 bytes on a fresh start. On a resume it is rethrown, so a
        // transient error does not delete the bytes already uploaded.
        val remoteSize = try { sftp.remoteSize(checkpoint.remotePath) } catch (e: Exception) {
            // A failed size query counts as 0 bytes only when nothing has been uploaded yet.
            if (checkpoint.ciphertextOffset > 0L) throw e
            0L
        }
        checkpoint = checkpoint.copy(
            state = UploadState.UPLOADING,
            updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
        )
        // A remote file shorter than the recorded offset cannot be resumed. For example, with an
        // offset of 5000 and 3000 bytes remote, the file is deleted and the upload starts again
        // with a new header.
        if (remoteSize < checkpoint.ciphertextOffset) {
            sftp.delete(checkpoint.remotePath)
            checkpoint = checkpoint.copy(
                ciphertextOffset = 0L,
                lastCompleteFrameIndex = -1,
                streamHeaderB64 = null,
                updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            )
        }
        store.upsert(checkpoint)

        // A resume needs both uploaded bytes and the saved header. startFrame is 0 on a fresh
        // start because lastCompleteFrameIndex is then -1.
        val isResuming = checkpoint.ciphertextOffset > 0L && checkpoint.streamHeaderB64 != null
        val startFrame = checkpoint.lastCompleteFrameIndex + 1

        val resumableStream = if (isResuming) {
            cipherFactory.create(checkpoint.streamHeaderB64!!.decodeBase64(), startFrame)
        } else {
            cipherFactory.create(null, 0)
        }
        if (!isResuming) {
            val header = resumableStream.streamHeader
            checkpoint = checkpoint.copy(
                streamHeaderB64 = header.encodeBase64(),
                updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            )
            // The header is saved before any bytes are sent, so a crash after this point still
            // leaves the header a resume needs.
            store.upsert(checkpoint)
        }

        val wh = sftp.openAppendStream(checkpoint.remotePath, checkpoint.ciphertextOffset)
        try {
            // The header is written only on a fresh start, so it comes first in the remote file,
            // ahead of frame 0. Its bytes count in the ciphertext offset, as the remote size does.
            if (!isResuming) {
                wh.writeChunk(resumableStream.streamHeader)
                wh.flush()
                checkpoint = checkpoint.copy(ciphertextOffset = resumableStream.streamHeader.size.toLong())
            }
            val segSize = checkpoint.segmentSizeBytes.toLong()
            // For example, 2,621,440 bytes in 1 MiB segments gives (2,621,440 + 1,048,575) /
            // 1,048,576 = 3 frames. An empty item gives 0, so only the header is uploaded.
            val totalSegments = ceilDiv(checkpoint.totalBytes, segSize)
            var ciphertextOffset = checkpoint.ciphertextOffset
            var segIndex = startFrame
            // Every frame before startFrame was a full segment, so the plaintext already sent is
            // startFrame times the segment size.
            var plaintextUploaded = startFrame.toLong() * checkpoint.segmentSizeBytes

            while (segIndex.toLong() < totalSegments) {
                // Pausing saves the checkpoint as it stands after the last complete frame, so the
                // next run resumes at startFrame = lastCompleteFrameIndex + 1.
                if (!shouldContinue() || Clock.System.now().toEpochMilliseconds() >= deadlineEpochMs) {
                    checkpoint = checkpoint.copy(
                        state = UploadState.PAUSED,
                        updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
                    )
                    store.upsert(checkpoint)
                    wh.flush()
                    wh.close()
                    return plaintextUploaded
                }
                val isLast = segIndex == (totalSegments - 1L).toInt()
                // Only the last frame can be short: 2,621,440 % 1,048,576 leaves 524,288. A
                // remainder of 0 means the last segment is full.
                val segLength = if (!isLast) segSize else {
                    val rem = checkpoint.totalBytes % segSize
                    if (rem == 0L) segSize else rem
                }
                val plainSegment = readPlaintextSegment(
                    checkpoint.itemId,
                    segIndex.toLong() * segSize,
                    segLength.toInt(),
                )
                // The frame index and the last-frame flag go into encryption, so frames must be
                // produced in order and resumed with the same index.
                val frame = resumableStream.encryptSegment(plainSegment, segIndex, isLast)
                wh.writeChunk(frame)
                wh.flush()
                ciphertextOffset += frame.size
                plaintextUploaded += plainSegment.size
                segIndex++
                checkpoint = checkpoint.copy(
                    ciphertextOffset = ciphertextOffset,
                    lastCompleteFrameIndex = segIndex - 1,
                    state = UploadState.UPLOADING,
                    updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
                )
                store.upsert(checkpoint)
            }

            wh.close()
            val remoteFinal = sftp.remoteSize(checkpoint.remotePath)
            // The expected size is the header plus every frame written across all runs. Any
            // difference fails the item instead of marking it DONE.
            if (remoteFinal != ciphertextOffset) {
                throw IllegalStateException("Ciphertext size mismatch after upload: expected=$ciphertextOffset, remote=$remoteFinal")
            }
            checkpoint = checkpoint.copy(
                state = UploadState.DONE,
                updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
            )
            store.upsert(checkpoint)
            return plaintextUploaded
        } catch (e: Exception) {
            // A close error is ignored so that the original exception is what gets recorded and
            // rethrown.
            try { wh.close() } catch (ignored: Exception) {}
            store.upsert(
                checkpoint.copy(
                    state = UploadState.PAUSED,
                    lastError = e.message?.take(500),
                    updatedAtEpochMs = Clock.System.now().toEpochMilliseconds(),
                )
            )
            throw e
        }
    }

    private suspend fun readPlaintextSegment(
        itemId: String,
        offset: Long,
        length: Int,
    ): ByteArray = throw NotImplementedError(
        "readPlaintextSegment requires platform file reader -- wire via constructor injection"
    )

    /**
     * Rounds up for positive b. For example, ceilDiv(5, 2) = (5 + 1) / 2 = 3.
     */
    private fun ceilDiv(a: Long, b: Long): Long = (a + b - 1) / b
}

/**
 * Uses the default Base64 alphabet of kotlin.io.encoding; decodeBase64 reverses it for stored
 * stream headers.
 */
fun encodeBase64(bytes: ByteArray): String = Base64.encode(bytes)
fun decodeBase64(encoded: String): ByteArray = Base64.decode(encoded)
