/*
 * Persists an SftpConfig in encrypted preferences and rebuilds it later. The encrypted store is
 * opened lazily, the first time any member touches it, so constructing the class does no crypto or
 * disk work. save writes every field plus a configured flag in one commit. load returns null until
 * that flag is set, and clear removes every key so load returns null again.
 */
package com.dalnotia.phonebackup.setup

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dalnotia.phonebackup.model.SftpConfig

/**
 * Stores (and reconstructs) the phone-backup connection settings — host, port, username, password /
 * private key, remote base dir, and the pinned host-key fingerprint — in an `EncryptedSharedPreferences`
 * store keyed by an AES-256-GCM `MasterKey`.
 */
class SetupCredentialStore(context: Context) {

    /**
     * Holds the application context so the store does not keep a shorter-lived context alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Built on first access, which is when the master key and preference file are created or
     * opened.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    val isConfigured: Boolean get() = prefs.getBoolean(KEY_CONFIGURED, false)

    /**
     * A null password is stored as an empty string, while a null private key or fingerprint makes
     * putString remove that key, so load reads it back as null.
     */
    fun save(config: SftpConfig) {
        // Written synchronously with commit().
        prefs.edit()
            .putString(KEY_HOST, config.host)
            .putInt(KEY_PORT, config.port)
            .putString(KEY_USERNAME, config.username)
            .putString(KEY_PASSWORD, config.password ?: "")
            .putString(KEY_PRIVATE_KEY_PEM, config.privateKeyPem)
            .putString(KEY_REMOTE_BASE_DIR, config.remoteBaseDir)
            .putString(KEY_PINNED_FP, config.pinnedHostKeyFingerprint)
            .putBoolean(KEY_CONFIGURED, true)
            .commit()
    }

    fun load(): SftpConfig? {
        if (!isConfigured) return null
        val host = prefs.getString(KEY_HOST, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        // Turns the empty string written by save back into null, so an empty password and no
        // password load the same.
        val password = prefs.getString(KEY_PASSWORD, null)?.takeIf { it.isNotEmpty() }
        // A missing remote base dir loads as an empty string instead of making the whole load
        // fail.
        val remoteBaseDir = prefs.getString(KEY_REMOTE_BASE_DIR, "") ?: ""
        val privateKeyPem = prefs.getString(KEY_PRIVATE_KEY_PEM, null)
        val pinnedFp = prefs.getString(KEY_PINNED_FP, null)
        return SftpConfig(
            host = host,
            port = prefs.getInt(KEY_PORT, DEFAULT_PORT),
            username = username,
            password = password,
            privateKeyPem = privateKeyPem,
            remoteBaseDir = remoteBaseDir,
            pinnedHostKeyFingerprint = pinnedFp,
        )
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val PREFS_FILE_NAME = "phonebackup_secure_prefs"
        const val KEY_HOST = "sftp_host"
        const val KEY_PORT = "sftp_port"
        const val KEY_USERNAME = "sftp_username"
        const val KEY_PASSWORD = "sftp_password"
        const val KEY_PRIVATE_KEY_PEM = "sftp_private_key_pem"
        const val KEY_REMOTE_BASE_DIR = "sftp_remote_base_dir"
        const val KEY_PINNED_FP = "sftp_pinned_fingerprint"
        const val KEY_CONFIGURED = "configured"
        const val DEFAULT_PORT = 22
    }
}
