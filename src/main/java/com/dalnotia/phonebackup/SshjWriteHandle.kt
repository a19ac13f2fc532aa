package com.dalnotia.phonebackup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.schmizz.sshj.sftp.RemoteFile

/**
 * Writes go through a stream positioned at startOffset, so a resumed upload continues after the
 * bytes already on the server.
 */
internal class SshjWriteHandle(
    private val remoteFile: RemoteFile,
    override val startOffset: Long
) : RemoteWriteHandle {
    private val out = remoteFile.RemoteFileOutputStream(startOffset)

    /** Each SFTP WRITE carries at most [MAX_WRITE] bytes: servers refuse larger requests (256 KiB caps). */
    override suspend fun writeChunk(bytes: ByteArray, length: Int) {
        withContext(Dispatchers.IO) {
            for (off in 0 until length step MAX_WRITE) out.write(bytes, off, minOf(MAX_WRITE, length - off))
        }
    }

    override suspend fun flush() {
        withContext(Dispatchers.IO) {
            out.flush()
        }
    }

    /**
     * The remote file is closed in finally, so it is released even if flushing or closing the
     * stream throws.
     */
    override suspend fun close() {
        withContext(Dispatchers.IO) {
            try {
                out.flush()
                out.close()
            } finally {
                remoteFile.close()
            }
        }
    }

    private companion object {
        /** The write size that every SFTP server must accept. */
        const val MAX_WRITE = 32 * 1024
    }
}
