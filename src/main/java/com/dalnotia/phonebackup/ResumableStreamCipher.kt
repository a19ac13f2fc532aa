package com.dalnotia.phonebackup

/**
 * Encrypts a stream segment by segment, so an interrupted stream can be
 * continued from a later segment index.
 */
interface ResumableStreamCipher {
    /** The prefix written before any ciphertext. */
    val streamHeader: ByteArray

    /**
     * Each segment needs its index and final flag, so a resumed stream must pass the same values
     * the first run would have.
     */
    fun encryptSegment(plaintext: ByteArray, segmentIndex: Int, isFinal: Boolean): ByteArray
}
