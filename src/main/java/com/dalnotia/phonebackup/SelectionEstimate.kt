/*
 * Holds a selection's item count together with its total size in bytes.
 */
package com.dalnotia.phonebackup

data class SelectionEstimate(
    val itemCount: Int,
    val totalBytes: Long
)
