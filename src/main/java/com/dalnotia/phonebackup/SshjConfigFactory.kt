package com.dalnotia.phonebackup

import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.common.SecurityUtils

/**
 * Builds [DefaultConfig] instances with BouncyCastle registration and
 * provider pinning disabled up front, so sshj resolves its crypto
 * primitives through the JCA default provider lookup.
 */
object SshjConfigFactory {
    /** Lower-case marker used to identify Curve25519 KEX factories. */
    const val CURVE25519_KEX_MARKER = "curve25519"

    /**
     * Volatile so a true written on one thread is seen by others; racing first calls may both run
     * the setup, which only repeats the same two settings.
     */
    @Volatile
    private var unpinned = false

    /**
     * Disable BC registration and provider pinning so sshj resolves crypto
     * primitives via the JCA default provider lookup. Idempotent.
     */
    fun ensureUnpinnedJcaLookups() {
        if (unpinned) return
        // Failures are ignored; the next call tries again.
        runCatching {
            SecurityUtils.setRegisterBouncyCastle(false)
            SecurityUtils.setSecurityProvider(null)
            // Set last so that if either setting throws, the flag stays false and the next call
            // retries.
            unpinned = true
        }
    }

    /**
     * Construct a sshj client config suitable for backup uploads on Android.
     * Strips the `curve25519*` KEX factories from the default list when the
     * runtime JCA does not expose X25519; without the strip the KEX
     * selection may pick curve25519-sha256 and fail the handshake.
     * The stripped list is only applied if something remains.
     */
    fun create(x25519Available: Boolean = isX25519Available()): DefaultConfig {
        ensureUnpinnedJcaLookups()
        val config = DefaultConfig()
        // Skipped when X25519 is available, keeping sshj's default key-exchange list unchanged.
        if (!x25519Available) {
            val pruned = config.keyExchangeFactories.filterNot {
                it.name.lowercase().contains(CURVE25519_KEX_MARKER)
            }
            // Guard so a list made entirely of curve25519 factories is not replaced with an empty
            // one, which would leave no key exchange to negotiate.
            if (pruned.isNotEmpty()) {
                config.keyExchangeFactories = pruned
            }
        }
        return config
    }

    /**
     * True if the X25519 KeyPairGenerator, KeyFactory, AND KeyAgreement
     * primitives sshj's curve25519 KEX needs can all be obtained.
     */
    fun isX25519Available(): Boolean = runCatching {
        // Runs first so these lookups use the same unpinned provider resolution the handshake will
        // use.
        ensureUnpinnedJcaLookups()
        SecurityUtils.getKeyPairGenerator("X25519")
        SecurityUtils.getKeyFactory("X25519")
        SecurityUtils.getKeyAgreement("X25519")
    }.isSuccess
}
