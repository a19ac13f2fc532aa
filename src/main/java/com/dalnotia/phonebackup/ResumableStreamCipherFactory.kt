package com.dalnotia.phonebackup

/**
 * The header must be the one written at the start of the stream so a resumed cipher continues the
 * same stream.
 */
fun interface ResumableStreamCipherFactory {
    /**
     * Creates a cipher for the stream described by [streamHeader] that continues
     * at [startSegmentIndex].
     */
    fun create(streamHeader: ByteArray, startSegmentIndex: Int): ResumableStreamCipher
}
