package com.dalnotia.phonebackup

/**
 * The vault's data-encryption key, wrapped under a storage KEK.
 *
 * [kdfSalt] and [kdfParams] are optional and default to null.
 */
data class WrappedDek(
    val ciphertext: ByteArray,
    val kekId: String,
    val algorithm: String,
    val nonce: ByteArray,
    val kdfSalt: ByteArray? = null,
    val kdfParams: String? = null,
)
