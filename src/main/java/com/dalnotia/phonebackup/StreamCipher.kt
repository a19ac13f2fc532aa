/*
 * Incremental cipher contract: pass input chunks through update, which returns the output for each
 * chunk, then call finish to get any trailing bytes.
 */
package com.dalnotia.phonebackup

import java.io.IOException
import java.security.GeneralSecurityException

interface StreamCipher {
    @Throws(IOException::class, GeneralSecurityException::class)
    fun update(input: ByteArray, length: Int): ByteArray

    @Throws(IOException::class, GeneralSecurityException::class)
    fun finish(): ByteArray
}
