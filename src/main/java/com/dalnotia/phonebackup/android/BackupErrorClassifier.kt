package com.dalnotia.phonebackup.android

import com.dalnotia.phonebackup.VaultPassphraseMismatchException
import com.dalnotia.phonebackup.VaultUnsupportedException

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

/**
 * Walks a throwable's cause chain (max 10 levels) and classifies it into a
 * [FailureKind] for [BackupWorker]. A permanent verdict anywhere in the chain
 * wins; otherwise the first non-null verdict is used, falling back to the
 * top-level message.
 */
object BackupErrorClassifier {

    fun classify(t: Throwable): FailureKind {
        var cur: Throwable? = t
        var depth = 0
        var bestKind: FailureKind? = null
        // The walk stops after 10 links, so a cyclic or very deep cause chain cannot loop forever.
        while (cur != null && depth < MAX_CAUSE_DEPTH) {
            val kind = classifyOne(cur)
            if (kind != null) {
                // A permanent class anywhere in the chain wins outright.
                if (kind.isPermanent) return kind
                // Only the first non-permanent verdict is kept; later transient verdicts never
                // replace it.
                if (bestKind == null) bestKind = kind
            }
            cur = cur.cause
            depth++
        }
        if (bestKind != null) return bestKind
        // This fallback runs only when no link gave a verdict; it uses the class name when the
        // message is null, so it is never empty.
        return classifyMessage(t.message ?: t.javaClass.simpleName)
    }

    /**
     * String-only classifier: case-insensitive marker matching, checked in
     * crypto, auth, config order.
     */
    fun classifyMessage(message: String?): FailureKind {
        val msg = (message ?: "").lowercase()
        // A null or empty message counts as transient, so missing text never produces a permanent
        // failure.
        if (msg.isEmpty()) return FailureKind.TRANSIENT
        // The crypto markers are checked first, so a message that matches both crypto and auth is
        // classed as crypto.
        for (marker in CRYPTO_MARKERS) if (msg.contains(marker)) return FailureKind.PERMANENT_CRYPTO
        for (marker in AUTH_MARKERS) if (msg.contains(marker)) return FailureKind.PERMANENT_AUTH
        for (marker in CONFIG_MARKERS) if (msg.contains(marker)) return FailureKind.PERMANENT_CONFIG
        return FailureKind.TRANSIENT
    }

    private fun classifyOne(t: Throwable): FailureKind? {
        // Crypto: typed vault-shape exceptions + JCA failures.
        when (t) {
            is VaultPassphraseMismatchException -> return FailureKind.PERMANENT_AUTH
            is VaultUnsupportedException -> return FailureKind.PERMANENT_CRYPTO
            is NoSuchAlgorithmException,
            is NoSuchProviderException,
            is InvalidKeyException,
            is GeneralSecurityException,
            -> return FailureKind.PERMANENT_CRYPTO
        }
        // Transient class signals (informational; chain-walk continues).
        when (t) {
            is UnknownHostException,
            is SocketTimeoutException,
            is ConnectException,
            is SocketException,
            is InterruptedIOException,
            -> return FailureKind.TRANSIENT
        }
        // Auth failure exceptions are matched by class name.
        val typeName = t.javaClass.name
        // The match is on the class-name suffix, so no library dependency is needed here.
        if (typeName.endsWith("UserAuthException")) {
            return FailureKind.PERMANENT_AUTH
        }
        // Any permanent signal in the message text.
        val msgKind = classifyMessage(t.message)
        if (msgKind.isPermanent) return msgKind
        // An IOException with no typed or permanent message signal counts as transient, making it
        // retryable.
        if (t is IOException) return FailureKind.TRANSIENT
        return null
    }

    private const val MAX_CAUSE_DEPTH = 10

    private val CRYPTO_MARKERS = listOf(
        "no such algorithm", "nosuchalgorithm", "no such provider",
        "cipher not available", "unsupported key", "vault uses kdf params",
    )

    private val AUTH_MARKERS = listOf(
        "auth fail", "authentication failed", "exhausted available authentication methods",
        "permission denied", "access denied", "password rejected",
        "could not be unlocked with this passphrase",
    )

    private val CONFIG_MARKERS = listOf(
        "credentials expired", "missing runid", "not configured",
    )
}
