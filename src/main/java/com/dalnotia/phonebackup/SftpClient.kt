package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.SftpConfig

/**
 * Suspend operations against one SFTP session; connect must succeed before the path operations.
 */
interface SftpClient {
    suspend fun connect(config: SftpConfig, hostKeyVerifier: HostKeyVerifier)
    suspend fun ensureRemoteDir(remoteDir: String)
    /**
     * Null is returned where the size is not available, so callers must handle it.
     */
    suspend fun remoteSize(remotePath: String): Long?

    /**
     * Open a streaming write handle on [remotePath].
     *
     * If a file already exists at [remotePath] whose size is currently >=
     * [offset], the remote file's existing bytes are preserved and writes
     * resume at [offset]. Otherwise the file is created/truncated and writes
     * start at 0. The returned handle's [RemoteWriteHandle.startOffset]
     * reports which mode was used.
     *
     * Throws if a file exists at a smaller size than [offset] (caller violated
     * the resume contract).
     */
    suspend fun openAppendStream(remotePath: String, offset: Long): RemoteWriteHandle
    /**
     * Removes the file at the given remote path.
     */
    suspend fun delete(remotePath: String)
    suspend fun readFile(remotePath: String): ByteArray?
    suspend fun totalUsageBytes(baseDir: String): Long
    /**
     * Ends the session opened by connect.
     */
    suspend fun disconnect()
    val isConnected: Boolean

    /**
     * Move [tempRemotePath] to [finalRemotePath] via SFTP RENAME. Used for the
     * atomic temp-write -> rename finalize protocol.
     *
     * If [finalRemotePath] already exists, the implementation must remove it
     * first so the rename to the canonical name succeeds. This is the
     * intentional resume case: a prior worker run was killed between CLOSE
     * and RENAME, and the .enc under the canonical name is the same content
     * as the .enc.part we just finished writing.
     */
    suspend fun finalizeUpload(tempRemotePath: String, finalRemotePath: String)
}
