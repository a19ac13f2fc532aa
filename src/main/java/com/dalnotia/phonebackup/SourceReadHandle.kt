package com.dalnotia.phonebackup

/**
 * A read-only handle open against one [BackupItem]. May be a [ContentResolver]
 * fd for SAF document/tree entries or a [RandomAccessFile] for direct
 * filesystem paths. Always close after the read completes.
 *
 * [readAt] follows POSIX `pread` semantics — it does NOT touch the
 * file descriptor's channel-internal position, so concurrent readers of the
 * same handle do not disturb each other.
 */
interface SourceReadHandle {
    /** File size in bytes. */
    val sizeBytes: Long

    /**
     * Fill [buffer] starting from absolute [offset]. Returns the number
     * of bytes actually read, or -1 if [offset] is at or past end of
     * file. May return fewer bytes than [buffer.size] near EOF — callers
     * should loop until [buffer] is full or -1 is returned.
     *
     * Implementations must be safe to call concurrently from multiple
     * coroutines on the same handle and must not block the calling
     * coroutine dispatcher — switch to Dispatchers.IO internally.
     */
    suspend fun readAt(offset: Long, buffer: ByteArray): Int

    /**
     * Releases the handle; callers close it once the read completes.
     */
    suspend fun close()
}
