package com.dalnotia.phonebackup

/**
 * The vault could not be unlocked with the supplied passphrase. Treated as a
 * permanent auth-class failure by
 * [com.dalnotia.phonebackup.android.BackupErrorClassifier].
 */
class VaultPassphraseMismatchException(message: String) : IllegalStateException(message)
