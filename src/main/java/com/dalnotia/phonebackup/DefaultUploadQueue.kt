package com.dalnotia.phonebackup

import kotlin.io.encoding.Base64

/**
 * Standard Base64 alphabet with padding, so decoding accepts only the output format produced by
 * encoding.
 */
fun encodeBase64(bytes: ByteArray): String = Base64.encode(bytes)
fun decodeBase64(encoded: String): ByteArray = Base64.decode(encoded)
