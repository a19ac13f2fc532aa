package com.dalnotia.phonebackup

import com.google.crypto.tink.StreamingAead

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel

/**
 * Streaming decrypt backed by `StreamingAead.newDecryptingChannel`.
 *
 * Ciphertext is fed in through [update]; whatever plaintext Tink can
 * release from the bytes supplied so far is returned immediately.
 */
class TinkDecryptStream(
    private val saead: StreamingAead,
    private val aad: ByteArray,
) : StreamCipher {

    /**
     * Ciphertext is pushed into this source as it arrives; the decrypting channel pulls from it,
     * so decryption can lag behind the bytes fed in.
     */
    private val source = FeedableSource()
    private val pull = ByteBuffer.allocate(PLAINTEXT_CHUNK_BYTES)
    private var dec: ReadableByteChannel? = null

    /**
     * Built lazily and then reused, so the same Tink channel keeps its header and segment state
     * across every update and finish call.
     */
    private fun ensureChannel(): ReadableByteChannel {
        val d = dec
        if (d != null) return d
        val fresh = saead.newDecryptingChannel(source, aad)
        dec = fresh
        return fresh
    }

    override fun update(input: ByteArray, length: Int): ByteArray {
        source.feed(input, length)
        return drainPlaintext()
    }

    override fun finish(): ByteArray {
        // Signal that no more ciphertext is coming, then drain what remains.
        source.markEof()
        return drainPlaintext()
    }

    private fun drainPlaintext(): ByteArray {
        val d = ensureChannel()
        val out = ByteArrayOutputStream()
        while (true) {
            pull.clear()
            val n = d.read(pull)
            // A read of 0 means Tink needs more ciphertext before it can release another segment,
            // and -1 means end of stream; either one ends this drain.
            if (n <= 0) break
            pull.flip()
            // Copies exactly n bytes, so a short read of 100 bytes yields a 100-byte array rather
            // than the full 64 KiB buffer.
            val tmp = ByteArray(n)
            pull.get(tmp)
            out.write(tmp)
        }
        return out.toByteArray()
    }

    private companion object {
        const val PLAINTEXT_CHUNK_BYTES = 64 * 1024
    }
}
