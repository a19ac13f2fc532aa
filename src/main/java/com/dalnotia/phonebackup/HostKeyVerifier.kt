package com.dalnotia.phonebackup

/**
 * Pluggable host-key verification strategy.
 *
 * `verify` returns `true` to accept the host key and `false` to reject it.
 */
interface HostKeyVerifier {

    /**
     * Rejecting here should abort the connection; the fingerprint is the SHA-256 digest of the
     * host key in its string form.
     */
    suspend fun verify(host: String, port: Int, keyType: String, sha256Fingerprint: String): Boolean
}
