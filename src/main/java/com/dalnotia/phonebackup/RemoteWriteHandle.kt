package com.dalnotia.phonebackup

/**
 * Append-only writer for a remote per-item blob, opened at [startOffset].
 */
interface RemoteWriteHandle {
    /** Offset the handle was opened at; subsequent writes start here. */
    val startOffset: Long

    /** Appends the first [length] bytes of [bytes] to the tail. */
    suspend fun writeChunk(bytes: ByteArray, length: Int = bytes.size)

    /** Flushes any buffered writes. */
    suspend fun flush()

    /**
     * Not documented to flush; call flush first when buffered bytes must reach the remote.
     */
    suspend fun close()
}
