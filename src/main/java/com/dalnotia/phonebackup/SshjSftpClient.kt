package com.dalnotia.phonebackup

import com.hierynomus.sshj.userauth.keyprovider.OpenSSHKeyV1KeyFile
import com.dalnotia.phonebackup.model.SftpConfig
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.util.Base64
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException
import net.schmizz.sshj.userauth.keyprovider.FileKeyProvider
import net.schmizz.sshj.userauth.keyprovider.OpenSSHKeyFile
import net.schmizz.sshj.userauth.keyprovider.PKCS8KeyFile

/**
 * sshj-backed [SftpClient].
 *
 * Auth: password if [SftpConfig.password] is non-empty, else public-key PEM if
 * [SftpConfig.privateKeyPem] is non-empty, else throw.
 *
 * Host-key verification: computes a SHA-256 fingerprint of the server's public
 * key and delegates the trust decision to [HostKeyVerifier].
 */
class SshjSftpClient : SftpClient {

    private var ssh: SSHClient? = null
    private var sftp: SFTPClient? = null

    override val isConnected: Boolean
        get() = ssh?.isConnected == true && ssh?.isAuthenticated == true

    override suspend fun connect(config: SftpConfig, hostKeyVerifier: HostKeyVerifier) = withContext(Dispatchers.IO) {
        // Any previous session is torn down first, so a failed connect leaves both ssh and sftp
        // null rather than pointing at a stale session.
        disconnectInternal()

        val s = SSHClient(SshjConfigFactory.create())
        s.connectTimeout = CONNECT_TIMEOUT_MS
        s.timeout = SOCKET_TIMEOUT_MS

        s.addHostKeyVerifier(object : net.schmizz.sshj.transport.verification.HostKeyVerifier {
            override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                val fp = sha256Fingerprint(key)
                val keyType = KeyType.fromKey(key).toString()
                // sshj's callback is synchronous, so block on the suspending verifier.
                return runBlocking {
                    hostKeyVerifier.verify(hostname, port, keyType, fp)
                }
            }

            // No algorithms are preferred for known hosts, so sshj negotiates host-key algorithms
            // from its own defaults.
            override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
        })

        try {
            s.connect(config.host, config.port)

            // Auth: prefer password; else private key PEM; empty both => throw.
            val pw = config.password
            val keyPem = config.privateKeyPem
            when {
                !pw.isNullOrEmpty() -> s.authPassword(config.username, pw)
                !keyPem.isNullOrEmpty() -> {
                    val keyProvider = buildKeyProvider(keyPem)
                    s.authPublickey(config.username, keyProvider)
                }
                else -> {
                    // The transport is already open at this point, so it is closed before
                    // throwing to avoid leaking the socket.
                    s.disconnect()
                    throw IllegalArgumentException("SftpConfig has neither password nor privateKeyPem — cannot authenticate")
                }
            }
        } catch (t: Throwable) {
            // A failed connect, host-key check or login closes the transport it opened; s is in
            // no field, so nothing else could close it.
            runCatching { s.disconnect() }
            throw t
        }

        // The fields are set only after authentication succeeds, so isConnected and requireSftp
        // never see a half-authenticated client.
        ssh = s
        sftp = s.newSFTPClient()
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        disconnectInternal()
    }

    private fun disconnectInternal() {
        try {
            sftp?.close()
        } catch (_: Exception) { /* ignore */ }
        try {
            ssh?.disconnect()
        } catch (_: Exception) { /* ignore */ }
        sftp = null
        ssh = null
    }

    override suspend fun ensureRemoteDir(remoteDir: String) = withContext(Dispatchers.IO) {
        // SFTPClient.mkdirs() creates missing parents as well.
        requireSftp().mkdirs(remoteDir)
    }

    override suspend fun remoteSize(remotePath: String): Long = withContext(Dispatchers.IO) {
        val s = requireSftp()
        try {
            // Any SFTPException is reported as -1, so callers cannot tell a missing file from a
            // permission error.
            s.size(remotePath)
        } catch (e: SFTPException) {
            // Missing file or unreadable -> sentinel.
            -1L
        }
    }

    override suspend fun totalUsageBytes(baseDir: String): Long = withContext(Dispatchers.IO) {
        val s = requireSftp()
        // Leading and trailing slashes are stripped, so "/backups/" lists "backups" relative to
        // the login directory; "" or "/" becomes ".".
        val root = baseDir.trim('/').ifEmpty { "." }
        sumDirBytes(s, root)
    }

    /**
     * Walks [dir] via SFTP ls() recursively, summing the size attribute of
     * every regular file. The "." and ".." entries are skipped; a directory
     * that cannot be listed counts as 0.
     *
     * Cost: one sftp ls call per directory under [dir].
     */
    private fun sumDirBytes(s: SFTPClient, dir: String): Long {
        val entries = try {
            s.ls(dir)
        } catch (e: SFTPException) {
            // An unlistable subdirectory contributes 0 instead of failing the whole total.
            return 0L
        }
        var total = 0L
        for (entry in entries) {
            val name = entry.name
            if (name == "." || name == "..") continue
            if (entry.isDirectory) {
                // Recursion depth equals directory nesting depth under the base directory.
                total += sumDirBytes(s, entry.path)
            } else if (entry.isRegularFile) {
                total += entry.attributes.size
            }
        }
        return total
    }

    override suspend fun openAppendStream(remotePath: String, offset: Long): RemoteWriteHandle = withContext(Dispatchers.IO) {
        val s = requireSftp()
        // A negative offset is treated as 0, so the handle always starts writing at a non-negative
        // position.
        val resumeAt = offset.coerceAtLeast(0L)
        // If a longer file already exists, truncate to the resume offset so we
        // can't end up with stale trailing bytes. Skip the truncate if the file
        // doesn't exist — open(CREAT) will create it at size 0.
        val existingSize = try { s.size(remotePath) } catch (_: SFTPException) { -1L }
        // Only a strictly longer file is truncated; a file shorter than resumeAt is left as is,
        // and a missing file reports -1 so it is never truncated.
        if (existingSize > resumeAt) {
            s.setattr(remotePath, FileAttributes.Builder().withSize(resumeAt).build())
        }
        val f = s.open(remotePath, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT))
        SshjWriteHandle(f, resumeAt)
    }

    override suspend fun finalizeUpload(tempRemotePath: String, finalRemotePath: String) = withContext(Dispatchers.IO) {
        // Renaming a path onto itself is a no-op, and some servers reject it, so it is skipped.
        if (tempRemotePath == finalRemotePath) return@withContext
        val s = requireSftp()
        try {
            s.rename(tempRemotePath, finalRemotePath)
        } catch (e: SFTPException) {
            // Some servers don't allow rename-over-existing. Try delete + rename.
            try { s.rm(finalRemotePath) } catch (_: SFTPException) { /* nothing to clobber */ }
            s.rename(tempRemotePath, finalRemotePath)
        }
    }

    override suspend fun delete(remotePath: String) = withContext(Dispatchers.IO) {
        try {
            requireSftp().rm(remotePath)
        } catch (e: SFTPException) {
            // SFTP errors from rm (e.g. missing file) are ignored.
        }
    }

    override suspend fun readFile(remotePath: String): ByteArray? = withContext(Dispatchers.IO) {
        val s = requireSftp()
        val remote = try {
            s.open(remotePath, EnumSet.of(OpenMode.READ))
        } catch (e: SFTPException) {
            // Missing file -> null; any other SFTP error propagates.
            if (e.statusCode == Response.StatusCode.NO_SUCH_FILE) return@withContext null
            throw e
        }
        try {
            val len = remote.length()
            // The limit is checked before allocating, so a large remote file cannot force a huge
            // buffer; 1 shl 20 is 1,048,576 bytes.
            check(len <= MAX_READ_FILE_BYTES) {
                "readFile is for small metadata files (<= $MAX_READ_FILE_BYTES bytes); $remotePath is $len bytes"
            }
            // The toInt() conversion is safe because the length is at most 1,048,576 here.
            val buf = ByteArray(len.toInt())
            var off = 0
            while (off < buf.size) {
                val n = remote.read(off.toLong(), buf, off, buf.size - off)
                // A non-positive read count ends the loop; the short-read check below then rejects
                // the result.
                if (n < 0) break
                off += n
            }
            // Fail closed: a truncated read must not be returned as if it
            // were the whole file.
            check(off == buf.size) {
                "short read of $remotePath: $off of ${buf.size} bytes"
            }
            buf
        } finally {
            // Close errors are swallowed so they cannot mask the result or an earlier exception.
            try { remote.close() } catch (_: Exception) { /* ignore */ }
        }
    }

    private fun requireSftp(): SFTPClient = sftp
        ?: throw IllegalStateException("SFTP not connected — call connect() first")

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val SOCKET_TIMEOUT_MS = 30_000

        /** Upper bound for [SshjSftpClient.readFile]. */
        const val MAX_READ_FILE_BYTES = 1L shl 20

        fun buildKeyProvider(keyPem: String): FileKeyProvider {
            // OpenSSH v1 format first, then PKCS#8 (plain or encrypted),
            // otherwise fall back to the legacy PEM key file reader.
            val provider: FileKeyProvider = when {
                keyPem.contains("BEGIN OPENSSH PRIVATE KEY") -> OpenSSHKeyV1KeyFile()
                // Both the plain and encrypted PKCS#8 headers are handled by the same reader.
                keyPem.contains("BEGIN PRIVATE KEY") ||
                   keyPem.contains("BEGIN ENCRYPTED PRIVATE KEY") -> PKCS8KeyFile()
                else -> OpenSSHKeyFile()
            }
            provider.init(keyPem.reader())
            return provider
        }

        /** Standard `SHA256:<base64-no-pad>` fingerprint format from OpenSSH. */
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Fingerprint(key: PublicKey): String {
            // Wire-format blob is what OpenSSH fingerprints over.
            val wire = Buffer.PlainBuffer().putPublicKey(key).compactData
            // For example, a 32-byte SHA-256 digest encodes to 43 base64 characters without
            // padding.
            val digest = MessageDigest.getInstance("SHA-256").digest(wire)
            val b64 = Base64.getEncoder().withoutPadding().encodeToString(digest)
            return "SHA256:$b64"
        }
    }
}
