package com.dalnotia.phonebackup

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Remote vault bootstrap + on-disk vault manifest. Stores and reads the
 * wrapped DEK on the remote target.
 *
 * vault.json fields:
 * {
 *   "version": 1,
 *   "algorithm": "<algorithm>",
 *   "kekId": "<kek id>",
 *   "wrappedDek": "<base64>",
 *   "nonce": "<base64>",
 *   "kdfSalt": "<base64>",
 *   "kdfParams": "argon2id$v=19$m=65536,t=3,p=4"
 * }
 */
class VaultManager(
    private val client: SftpClient,
    private val crypto: CryptoBox,
    private val saltProvider: () -> ByteArray = { ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) } },
    // Clock used for the `.corrupt-<unixMs>-<rand>` suffix.
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Result of opening (or bootstrapping) the vault for a backup target.
     *
     * @param createdNewVault true iff no usable vault manifest existed at
     *   `<remoteBaseDir>/vault.json` -- either genuinely new, or an unusable
     *   one just quarantined under `vault.json.corrupt-<unixMs>-<rand>`.
     * @param preservedCorruptPath when a corrupt manifest was found, the exact
     *   (random) path it was preserved at. Null when no corrupt manifest was
     *   encountered.
     */
    class VaultOpenResult(
        val dek: Dek,
        val kek: KekHandle,
        val createdNewVault: Boolean,
        val preservedCorruptPath: String? = null,
    )

    /**
     * Opens an existing vault for reuse, or bootstraps a fresh vault
     * (generate & persist a new DEK) if none exists yet.
     *
     * Refuses to replace an existing, parseable manifest whose wrapped DEK
     * cannot be unlocked with the given passphrase, or whose KDF params are
     * not supported -- this check runs BEFORE any overwrite is ever considered.
     */
    suspend fun openVault(passphrase: CharArray, remoteBaseDir: String): VaultOpenResult {
        val path = manifestPath(remoteBaseDir)
        val existingBytes = client.readFile(path)

        if (existingBytes == null) {
            // No object at this key -- fresh bootstrap.
            val created = createNewVault(passphrase, path)
            return VaultOpenResult(created.dek, created.kek, createdNewVault = true)
        }

        // A manifest that parses goes to reuse and must unlock; only bytes that fail to parse at
        // all are treated as corrupt and quarantined.
        val decoded = parseManifest(existingBytes)
        if (decoded != null) {
            // Parseable existing vault -- must be unlockable before reuse/overwrite.
            return reuseExisting(decoded, passphrase)
        }

        // Bytes exist at this key but do not parse as a vault manifest at all:
        // preserve (never silently overwrite) and bootstrap a fresh vault.
        val stamp = nowEpochMs()
        val suffix = randomHex4()
        // The millisecond stamp plus four random hex digits (0000 to ffff) keeps quarantine names
        // apart even if two runs fire in the same millisecond, for example
        // "vault.json.corrupt-1700000000000-3fa2".
        val corruptPath = "$path$CORRUPT_SUFFIX$stamp-$suffix"
        // The unparseable manifest is moved aside rather than deleted, so its bytes stay available
        // for recovery before a fresh vault takes the path.
        client.finalizeUpload(path, corruptPath)
        val fresh = createNewVault(passphrase, path)
        return VaultOpenResult(
            dek = fresh.dek,
            kek = fresh.kek,
            createdNewVault = true,
            preservedCorruptPath = corruptPath,
        )
    }

    private suspend fun reuseExisting(decoded: DecodedVault, passphrase: CharArray): VaultOpenResult {
        // A manifest without kdfParams is still accepted and unlocked with the current derivation;
        // only an explicit, different parameter string is refused.
        if (decoded.kdfParams != null && decoded.kdfParams != AndroidCryptoBox.KDF_PARAMS) {
            throw VaultUnsupportedException(
                "Existing vault uses KDF params '${decoded.kdfParams}' but this build only supports " +
                    "'${AndroidCryptoBox.KDF_PARAMS}'. Refusing to overwrite it — older files would become unrestorable."
            )
        }
        // The existing manifest's salt is used here, not a fresh one, so the same passphrase
        // derives the same KEK that wrapped the stored DEK.
        val kek = deriveKek(passphrase, decoded.kdfSalt)
        val dek = try {
            crypto.unwrapDek(decoded.toWrappedDek(), kek)
        } catch (e: Exception) {
            // Wrong passphrase OR corrupt/undecipherable manifest. We cannot
            // silently overwrite either case -- existing files would become
            // unrestorable. Any failure to unwrap is treated as a hard stop.
            throw VaultPassphraseMismatchException(
                "The existing backup vault could not be unlocked with this passphrase. " +
                    "Refusing to replace it — files already backed up would become unrestorable. " +
                    "Use the passphrase this backup was created with."
            )
        }
        return VaultOpenResult(dek, kek, createdNewVault = false)
    }

    private suspend fun createNewVault(passphrase: CharArray, path: String): Created {
        // Ensure the parent directory exists; skipped when the manifest sits
        // at the root.
        val parent = path.substringBeforeLast('/', "")
        if (parent.isNotEmpty()) client.ensureRemoteDir(parent)

        val salt = saltProvider()
        // A provider returning fewer than 16 bytes fails here, before any key is derived or
        // anything is written.
        require(salt.size >= SALT_BYTES) {
            "vault KDF salt must be >= $SALT_BYTES bytes (got ${salt.size})"
        }
        val kek = deriveKek(passphrase, salt)
        val dek = crypto.generateDek()
        val wrapped = crypto.wrapDek(dek, kek)
        val manifestBytes = serializeManifest(wrapped)
        // Stage at vault.json.new, verify it round-trips back to this DEK,
        // and publish by moving it into place. vault.json is never overwritten
        // in place, and a crash mid-way leaves only a `.new` sibling.
        // .new holds a live wrapped DEK until it is published; the checks after
        // the read-back delete it best-effort before aborting.
        val staging = path + NEW_SUFFIX
        // The staging key can be left over from an earlier crashed attempt; clearing it first
        // means the append stream at offset 0 starts from empty rather than extending stale bytes.
        client.delete(staging)  // best-effort clean slate for this in-flight key
        val out = client.openAppendStream(staging, 0L)
        try {
            out.writeChunk(manifestBytes, manifestBytes.size)
            out.flush()
        } catch (e: Throwable) {
            out.close()
            throw e
        }
        out.close()
        val readBack = try {
            client.readFile(staging)
        } catch (e: Exception) {
            abortCreate(dek, staging, reason = "staged vault read-back failed: ${e.message}")
        }
        // Checking exact bytes before parsing catches a truncated or partial write that might
        // still parse; each check below deletes the staging copy first because it holds a live
        // wrapped DEK.
        if (readBack == null || !readBack.contentEquals(manifestBytes)) {
            runCatching { client.delete(staging) }
            abortCreate(dek, staging, reason = "staged vault bytes do not match what was written")
        }
        val parsed = parseManifest(readBack) ?: run {
            runCatching { client.delete(staging) }
            abortCreate(dek, staging, reason = "staged vault does not parse")
        }
        val unwrapped = try {
            crypto.unwrapDek(parsed.toWrappedDek(), kek)
        } catch (e: Exception) {
            runCatching { client.delete(staging) }
            abortCreate(dek, staging, reason = "staged vault does not unwrap: ${e.message}")
        }
        // Comparing the unwrapped key with the generated one proves the staged manifest really
        // restores this DEK. The unwrapped copy is zeroed right away so only the original stays in
        // memory.
        val roundTrips = unwrapped.keyBytes.contentEquals(dek.keyBytes)
        unwrapped.keyBytes.fill(0)
        if (!roundTrips) {
            runCatching { client.delete(staging) }
            abortCreate(dek, staging, reason = "staged vault unwrapped to a different DEK")
        }
        // Refuse to publish if a vault appeared at the manifest path meanwhile.
        if (client.remoteSize(path) != -1L) {
            runCatching { client.delete(staging) }
            abortCreate(dek, staging, reason = "a vault appeared at $path during staging — refusing to clobber it")
        }
        client.finalizeUpload(staging, path)
        return Created(dek, kek)
    }

    /** Zeroizes the in-memory DEK and throws. */
    private fun abortCreate(dek: Dek, staging: String, reason: String): Nothing {
        dek.keyBytes.fill(0)
        throw IllegalStateException(
            "vault publish aborted — $reason (staged at $staging; vault.json untouched)"
        )
    }

    // The bound is exclusive, so the value always fits four hex digits.
    private fun randomHex4(): String = "%04x".format(SecureRandom().nextInt(0x1_0000))

    private suspend fun deriveKek(passphrase: CharArray, salt: ByteArray): KekHandle {
        // The KDF receives a copy that is blanked in finally, so the caller's passphrase array is
        // never cleared by this call.
        val pwCopy = passphrase.copyOf()
        return try {
            crypto.derivePassphraseKek(pwCopy, salt)
        } finally {
            pwCopy.fill(' ')
        }
    }

    /** Returns null (never throws) when bytes do not parse as a complete vault manifest. */
    internal fun parseManifest(bytes: ByteArray): DecodedVault? = try {
        val manifest = json.decodeFromString<VaultManifest>(String(bytes, Charsets.UTF_8))
        val wrappedDek = Base64.getDecoder().decode(manifest.wrappedDek)
        val nonce = Base64.getDecoder().decode(manifest.nonce)
        val kdfSalt = Base64.getDecoder().decode(manifest.kdfSalt)
        // Any missing or empty required field, or a version other than 1, makes the manifest count
        // as unparseable, and the caller then quarantines it instead of reusing it.
        if (manifest.version != 1 || manifest.kekId.isEmpty() || manifest.algorithm.isEmpty() ||
            wrappedDek.isEmpty() || nonce.isEmpty() || kdfSalt.isEmpty()
        ) {
            null
        } else {
            DecodedVault(
                algorithm = manifest.algorithm,
                kekId = manifest.kekId,
                wrappedDek = wrappedDek,
                nonce = nonce,
                kdfSalt = kdfSalt,
                kdfParams = manifest.kdfParams.ifEmpty { null },
            )
        }
    } catch (e: Exception) {
        null
    }

    internal fun serializeManifest(wrapped: WrappedDek): ByteArray {
        val b64 = Base64.getEncoder()
        val manifest = VaultManifest(
            version = 1,
            algorithm = wrapped.algorithm,
            kekId = wrapped.kekId,
            wrappedDek = b64.encodeToString(wrapped.ciphertext),
            nonce = b64.encodeToString(wrapped.nonce),
            kdfSalt = wrapped.kdfSalt?.let { b64.encodeToString(it) }.orEmpty(),
            kdfParams = wrapped.kdfParams.orEmpty(),
        )
        return json.encodeToString(manifest).toByteArray(Charsets.UTF_8)
    }

    @Serializable
    data class VaultManifest(
        val version: Int = 1,
        val algorithm: String,
        val kekId: String,
        val wrappedDek: String,
        val nonce: String,
        val kdfSalt: String = "",
        val kdfParams: String = "",
    )

    /** Intermediate, fully-base64-decoded view of a parsed vault manifest. */
    class DecodedVault(
        val algorithm: String,
        val kekId: String,
        val wrappedDek: ByteArray,
        val nonce: ByteArray,
        val kdfSalt: ByteArray,
        val kdfParams: String?,
    ) {
        fun toWrappedDek(): WrappedDek = WrappedDek(
            ciphertext = wrappedDek,
            kekId = kekId,
            algorithm = algorithm,
            nonce = nonce,
            kdfSalt = kdfSalt,
            kdfParams = kdfParams,
        )
    }

    private class Created(val dek: Dek, val kek: KekHandle)

    companion object {
        const val VAULT_MANIFEST = "vault.json"
        const val CORRUPT_SUFFIX = ".corrupt-"
        /** Staging suffix for atomic publish. */
        const val NEW_SUFFIX = ".new"
        const val SALT_BYTES = 16

        private val json = Json {
            // Unknown keys are ignored so manifests with extra fields still parse; encodeDefaults
            // keeps version and the empty defaults in the written JSON.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /** vault.json lives directly under the base directory (trimmed of slashes). */
        fun manifestPath(remoteBaseDir: String): String {
            // Leading and trailing slashes are trimmed, so "/backups/" gives "backups/vault.json"
            // and "" or "/" gives "vault.json" at the root.
            val base = remoteBaseDir.trim('/')
            return if (base.isEmpty()) VAULT_MANIFEST else "$base/$VAULT_MANIFEST"
        }
    }
}
