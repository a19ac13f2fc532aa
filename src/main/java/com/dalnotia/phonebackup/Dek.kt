package com.dalnotia.phonebackup

/**
 * Master Data Encryption Key wrapper holding the raw key bytes.
 */
class Dek(val keyBytes: ByteArray)
