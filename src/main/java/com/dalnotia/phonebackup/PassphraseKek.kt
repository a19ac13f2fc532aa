package com.dalnotia.phonebackup

/** Key-encryption key derived from a passphrase; [zeroize] wipes the key bytes and salt. */
internal class PassphraseKek(
    override val id: String,
    val keyBytes: ByteArray,
    val salt: ByteArray,
    val kdfParams: String,
) : KekHandle {
    fun zeroize() {
        // Fills the arrays in place, so any holder of the same arrays sees zeros afterwards.
        keyBytes.fill(0)
        salt.fill(0)
    }
}
