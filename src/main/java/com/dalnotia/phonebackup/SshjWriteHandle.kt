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

    override suspend fun writeChunk(bytes: ByteArray, length: Int) {
        withContext(Dispatchers.IO) {
            out.write(bytes, 0, length)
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
}
