package com.dalnotia.phonebackup

import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.util.ArrayDeque

/**
 * Read view over a list of `ByteArray` frames the application is currently feeding.
 * Reads against an empty queue return 0 bytes until the next `feed` call; EOF is
 * signaled by `markEof`, at which point pending frames are drained first.
 *
 * Not thread-safe; assumes a single reader.
 */
internal class FeedableSource : ReadableByteChannel {

    private val queue = ArrayDeque<ByteArray>()
    private var head: ByteArray? = null
    private var headPos: Int = 0
    private var eof = false
    private var open = true

    override fun isOpen(): Boolean = open

    override fun close() {
        open = false
    }

    /**
     * Zero or negative lengths are ignored, so an empty feed never enqueues a frame that would
     * look like a zero-byte read.
     */
    fun feed(input: ByteArray, length: Int) {
        if (length <= 0) return
        // Copy the caller's slice so the caller is free to reuse their buffer
        // immediately after `feed` returns.
        queue.addLast(input.copyOf(length))
    }

    fun markEof() {
        eof = true
    }

    /**
     * Fills dst from as many queued frames as fit; a frame larger than dst is continued on the
     * next read from headPos.
     */
    override fun read(dst: ByteBuffer): Int {
        var copied = 0
        while (dst.hasRemaining()) {
            if (head == null || headPos >= head!!.size) {
                head = queue.pollFirst()
                headPos = 0
                if (head == null) break
            }
            val h = head!!
            val n = minOf(dst.remaining(), h.size - headPos)
            dst.put(h, headPos, n)
            headPos += n
            copied += n
        }
        // EOF is reported only after every queued byte is consumed, so a markEof call made before
        // the last feed still returns all data.
        if (copied == 0 && eof) return -1
        // Returning 0 tells the consumer no bytes are available yet, which differs from end of
        // stream.
        return copied
    }
}
