/*
 * Keeps a passphrase in process memory; clear zero-fills the array before dropping the reference.
 */
package com.dalnotia.phonebackup

object SessionKeys {
    var passphrase: CharArray? = null

    fun clear() {
        passphrase?.fill('\u0000')
        passphrase = null
    }
}
