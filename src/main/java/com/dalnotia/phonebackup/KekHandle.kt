package com.dalnotia.phonebackup

/** Opaque handle to a Key Encryption Key. */
interface KekHandle {
    /**
     * The id names the KEK a wrapped key was made with, so an unwrap can select a matching handle.
     */
    val id: String
}
