package com.dalnotia.phonebackup.setup

import com.dalnotia.phonebackup.model.SftpConfig
import java.util.Base64
import java.util.zip.CRC32

/**
 * Encodes/decodes the connection settings as a single, paste-friendly setup code:
 *
 *     <VERSION_PREFIX>.<base64url-payload>.<crc4>
 *
 * The payload is the five connection fields (each base64url-encoded) joined by `~`, then
 * base64url-encoded (URL-safe, no padding). The trailing `<crc4>` is the last four hex digits of a
 * CRC-32 of the base64 blob — a typo check so a bad character is caught before it is used.
 *
 * The private key and the pinned host-key fingerprint are not part of the payload; a decoded
 * [SftpConfig] has `privateKeyPem = null` and `pinnedHostKeyFingerprint = null`.
 */
object SetupCode {

    /** Outcome of decoding a setup code. */
    sealed class Result {
        /** Successfully decoded settings. */
        data class Ok(val config: SftpConfig) : Result()
        /** Well-formed code carrying an unknown version prefix. */
        data class UnsupportedVersion(val found: String) : Result()
        /** Blob/checksum did not match — typo somewhere in the paste. */
        object BadChecksum : Result()
        /** Checksum passed but the decoded payload is not our five connection fields. */
        object CorruptPayload : Result()
        /** Couldn't split the code into its version, payload and checksum parts. */
        object Malformed : Result()
    }

    /** Version prefix for [encode]. */
    const val VERSION_PREFIX = "PB1"

    private const val FIELD_DELIM = '~'

    /** URL-safe base64 with no padding, so the blob is alphanumeric + `-_`. */
    private val urlEncoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    private val urlDecoder: Base64.Decoder = Base64.getUrlDecoder()

    /** Decode [code] to an [SftpConfig], or null if it isn't a valid current-version setup code. */
    fun decode(code: String): SftpConfig? = (decodeDetailed(code) as? Result.Ok)?.config

    /** Decode [code], returning a [Result] that distinguishes *why* a code was rejected. */
    fun decodeDetailed(code: String): Result {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return Result.Malformed

        val parts = trimmed.split('.')
        if (parts.size != 3) return Result.Malformed
        val (version, blob, crc) = parts

        if (version != VERSION_PREFIX) {
            return if (version.startsWith("PB")) Result.UnsupportedVersion(version) else Result.Malformed
        }
        if (blob.isEmpty() || crc.isEmpty()) return Result.Malformed
        if (!crc.equals(crc4Of(blob), ignoreCase = true)) return Result.BadChecksum

        val config = try {
            val inner = String(urlDecoder.decode(blob), Charsets.UTF_8)
            val f = inner.split(FIELD_DELIM)
            if (f.size != 5) return Result.CorruptPayload
            SftpConfig(
                host = decodeField(f[0]),
                port = f[1].toIntOrNull() ?: return Result.CorruptPayload,
                username = decodeField(f[2]),
                privateKeyPem = null,
                password = decodeField(f[3]),
                remoteBaseDir = decodeField(f[4]),
                pinnedHostKeyFingerprint = null,
            )
        } catch (_: IllegalArgumentException) {
            // Bad base64 with an already-valid checksum → the payload is corrupt.
            return Result.CorruptPayload
        }

        if (config.host.isBlank() || config.username.isBlank()) return Result.CorruptPayload
        return Result.Ok(config)
    }

    /** Encode [config]'s connection settings as a setup-code string. */
    fun encode(config: SftpConfig): String {
        val inner = buildString {
            append(encodeField(config.host)); append(FIELD_DELIM)
            append(config.port); append(FIELD_DELIM)
            append(encodeField(config.username)); append(FIELD_DELIM)
            append(encodeField(config.password ?: "")); append(FIELD_DELIM)
            append(encodeField(config.remoteBaseDir))
        }
        val blob = urlEncoder.encodeToString(inner.toByteArray(Charsets.UTF_8))
        return "$VERSION_PREFIX.${blob}.${crc4Of(blob)}"
    }

    /** base64url over a single field's UTF-8 bytes — also makes an empty field `""`. */
    private fun encodeField(value: String): String =
        urlEncoder.encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decodeField(b64: String): String =
        String(urlDecoder.decode(b64), Charsets.UTF_8)

    /**
     * Last four hex digits of the CRC-32 of the base64 [blob], computed over its ASCII characters.
     * Both [encode] and [decodeDetailed] go through this, so it is self-consistent.
     */
    private fun crc4Of(blob: String): String {
        val crc = CRC32().apply { update(blob.toByteArray(Charsets.US_ASCII)) }
        return crc.value.toString(16).padStart(8, '0').takeLast(4)
    }
}
