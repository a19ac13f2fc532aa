package com.dalnotia.phonebackup

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

/**
 * Write view backed by a [ByteArrayOutputStream]. Writes are immediate; the
 * caller reads the entire accumulated buffer at flush time via [drain].
 */
internal class GrowableSink : WritableByteChannel {

    /**
     * The initial capacity of 64 KiB only sizes the first allocation; the stream grows beyond it
     * as needed.
     */
    private val buffer = ByteArrayOutputStream(64 * 1024)
    private var open = true

    override fun isOpen(): Boolean = open

    override fun close() {
        open = false
    }

    /**
     * Always consumes all remaining bytes of src, so callers never see a partial write.
     */
    override fun write(src: ByteBuffer): Int {
        val n = src.remaining()
        val tmp = ByteArray(n)
        src.get(tmp)
        buffer.write(tmp)
        return n
    }

    /** Returns the accumulated bytes and resets the buffer. */
    fun drain(): ByteArray {
        val out = buffer.toByteArray()
        buffer.reset()
        return out
    }
}
