package com.dalnotia.phonebackup

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException

/**
 * Application-level crypto service. Owns key generation, key wrapping, streaming
 * encryption, and streaming decryption.
 *
 * Key operations that touch the platform key store are suspend; the byte path is
 * streaming: callers pump `ByteArray` blocks through a [StreamCipher] they got from
 * [encryptingStream] / [decryptingStream].
 */
interface CryptoBox {

    /** Generate a new master DEK. */
    suspend fun generateDek(): Dek

    /**
     * Read (or generate and store) the per-device KEK. It is created once and then reused, so data
     * wrapped under it keeps unwrapping for as long as the stored key stays on this device.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class,
    )
    suspend fun ensureDeviceKek(): KekHandle

    /** Derive a passphrase KEK from [passphrase] and the given [salt]. */
    suspend fun derivePassphraseKek(passphrase: CharArray, salt: ByteArray): KekHandle

    /** Wrap [dek] under [kek]. */
    suspend fun wrapDek(dek: Dek, kek: KekHandle): WrappedDek

    /** Unwrap a [WrappedDek] under [kek]. */
    suspend fun unwrapDek(wrapped: WrappedDek, kek: KekHandle): Dek

    /** Build a [StreamCipher] for encrypting one file under [dek]. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun encryptingStream(dek: Dek): StreamCipher

    /** Build a [StreamCipher] for decrypting one file under [dek]. */
    @Throws(InvalidAlgorithmParameterException::class)
    fun decryptingStream(dek: Dek): StreamCipher
}
