package com.dalnotia.phonebackup

/**
 * When a backup may run. By default only on an unmetered network (Wi-Fi), at any charge level and
 * while the phone is in use.
 */
data class BackupConstraints(
    val requiresUnmeteredNetwork: Boolean = true,
    val requiresCharging: Boolean = false,
    val requiresDeviceIdle: Boolean = false,
)
