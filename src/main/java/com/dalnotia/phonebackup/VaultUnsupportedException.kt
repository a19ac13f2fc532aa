package com.dalnotia.phonebackup

/**
 * Thrown when the vault uses parameters this build cannot service.
 *
 * Permanent-crypto class — retry will not help.
 */
class VaultUnsupportedException(message: String) : IllegalStateException(message)
