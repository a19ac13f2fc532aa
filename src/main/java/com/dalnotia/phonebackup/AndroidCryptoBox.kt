package com.dalnotia.phonebackup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.crypto.tink.StreamingAead
import com.google.crypto.tink.subtle.AesGcmHkdfStreaming
import java.security.Key
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * [CryptoBox] on this device: Argon2id passphrase KEKs, AES-256-GCM key wrapping, a device KEK in
 * the Android Keystore, and Tink's AES-GCM-HKDF streaming AEAD over each file under the DEK.
 */
class AndroidCryptoBox : CryptoBox {

    private val random = SecureRandom()

    override suspend fun generateDek(): Dek = Dek(ByteArray(KEY_BYTES).also { random.nextBytes(it) })

    override suspend fun ensureDeviceKek(): KekHandle = withContext(Dispatchers.IO) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (!keyStore.containsAlias(DEVICE_KEK_ALIAS)) {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(
                    DEVICE_KEK_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_BYTES * 8)
                    .build(),
            )
            generator.generateKey()
        }
        DeviceKek(DEVICE_KEK_ALIAS, keyStore.getKey(DEVICE_KEK_ALIAS, null))
    }

    override suspend fun derivePassphraseKek(passphrase: CharArray, salt: ByteArray): KekHandle =
        withContext(Dispatchers.Default) {
            val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(ARGON2_MEMORY_KB)
                .withIterations(ARGON2_ITERATIONS)
                .withParallelism(ARGON2_PARALLELISM)
                .withSalt(salt)
                .build()
            val key = ByteArray(KEY_BYTES)
            Argon2BytesGenerator().apply { init(params) }.generateBytes(passphrase, key)
            PassphraseKek(PASSPHRASE_KEK_ID, key, salt.copyOf(), KDF_PARAMS)
        }

    override suspend fun wrapDek(dek: Dek, kek: KekHandle): WrappedDek {
        // The cipher picks a fresh random nonce for each wrap.
        val cipher = Cipher.getInstance(WRAP_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(kek))
        val ciphertext = cipher.doFinal(dek.keyBytes)
        val passphraseKek = kek as? PassphraseKek
        return WrappedDek(
            ciphertext = ciphertext,
            kekId = kek.id,
            algorithm = WRAP_ALGORITHM,
            nonce = cipher.iv,
            kdfSalt = passphraseKek?.salt?.copyOf(),
            kdfParams = passphraseKek?.kdfParams,
        )
    }

    override suspend fun unwrapDek(wrapped: WrappedDek, kek: KekHandle): Dek {
        // GCM's tag check throws AEADBadTagException under any other key.
        val cipher = Cipher.getInstance(wrapped.algorithm)
        cipher.init(Cipher.DECRYPT_MODE, keyOf(kek), GCMParameterSpec(GCM_TAG_BITS, wrapped.nonce))
        return Dek(cipher.doFinal(wrapped.ciphertext))
    }

    override fun encryptingStream(dek: Dek): StreamCipher = TinkEncryptStream(streamingAead(dek), AAD)

    override fun decryptingStream(dek: Dek): StreamCipher = TinkDecryptStream(streamingAead(dek), AAD)

    private fun streamingAead(dek: Dek): StreamingAead =
        AesGcmHkdfStreaming(dek.keyBytes, HKDF_ALGORITHM, KEY_BYTES, SEGMENT_BYTES, 0)

    private fun keyOf(kek: KekHandle): Key = when (kek) {
        is PassphraseKek -> SecretKeySpec(kek.keyBytes, "AES")
        is DeviceKek -> kek.key
        else -> throw IllegalArgumentException("Unknown KEK ${kek.id}")
    }

    private class DeviceKek(override val id: String, val key: Key) : KekHandle

    companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val DEVICE_KEK_ALIAS = "phonebackup_device_kek"
        const val PASSPHRASE_KEK_ID = "passphrase-argon2id"
        const val WRAP_ALGORITHM = "AES/GCM/NoPadding"

        /** The only KDF parameters [VaultManager] reuses a vault with. */
        const val KDF_PARAMS = "argon2id\$v=19\$m=65536,t=3,p=4"
        private const val ARGON2_MEMORY_KB = 65536
        private const val ARGON2_ITERATIONS = 3
        private const val ARGON2_PARALLELISM = 4

        private const val KEY_BYTES = 32
        private const val GCM_TAG_BITS = 128
        private const val HKDF_ALGORITHM = "HmacSha256"
        private const val SEGMENT_BYTES = 1 shl 20
        private val AAD = ByteArray(0)
    }
}
