package com.dalnotia.phonebackup

import com.google.crypto.tink.StreamingAead

import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

/**
 * Streaming encrypt backed by `StreamingAead.newEncryptingChannel`.
 *
 * Ciphertext produced by Tink is collected in a [GrowableSink] and handed
 * back to the caller from each [update] and from [finish].
 */
class TinkEncryptStream(
    saead: StreamingAead,
    aad: ByteArray,
) : StreamCipher {

    private val sink = GrowableSink()
    /**
     * The channel writes straight into the sink, so ciphertext becomes available as soon as Tink
     * emits a segment.
     */
    private val enc: WritableByteChannel = saead.newEncryptingChannel(sink, aad)

    override fun update(input: ByteArray, length: Int): ByteArray {
        // A zero or negative length writes nothing but still hands back any ciphertext already
        // sitting in the sink.
        if (length <= 0) return sink.drain()
        enc.write(ByteBuffer.wrap(input, 0, length))
        // Tink may or may not have flushed a segment yet; whatever it
        // has emitted is in the sink, ready for the caller to copy out.
        return sink.drain()
    }

    override fun finish(): ByteArray {
        // Closing the channel finalises the last (partial) segment.
        enc.close()
        return sink.drain()
    }
}
