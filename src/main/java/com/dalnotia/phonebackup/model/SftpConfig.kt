package com.dalnotia.phonebackup.model

import kotlinx.serialization.Serializable

/**
 * Serializable so the config can be stored and restored; port defaults to 22, the SSH port.
 */
@Serializable
data class SftpConfig(
    val host: String,
    val port: Int = 22,
    val username: String,
    val privateKeyPem: String? = null,
    val password: String? = null,
    val remoteBaseDir: String,
    val pinnedHostKeyFingerprint: String? = null,
)
