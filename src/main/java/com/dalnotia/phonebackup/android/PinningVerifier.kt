package com.dalnotia.phonebackup.android

import com.dalnotia.phonebackup.HostKeyVerifier

/**
 * Trusts the server's host key when no fingerprint is pinned; with a pin, only a key whose
 * `SHA256:` fingerprint equals it.
 */
class PinningVerifier(private val pinnedFingerprint: String?) : HostKeyVerifier {
    override suspend fun verify(host: String, port: Int, keyType: String, sha256Fingerprint: String): Boolean =
        pinnedFingerprint == null || pinnedFingerprint == sha256Fingerprint
}
