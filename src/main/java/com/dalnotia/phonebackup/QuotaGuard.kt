package com.dalnotia.phonebackup

/**
 * Pure functions holding the 100 GB quota rule. This guard only computes
 * the remaining budget; the caller decides what to do about it.
 */
object QuotaGuard {
    /**
     * 100 GB in bytes, counted as binary GiB: 100 × 2^30 = 107,374,182,400 bytes.
     */
    const val QUOTA_BYTES: Long = 100L * 1_073_741_824L

    /**
     * Clamped so an already-exceeded quota reports 0 rather than a negative budget.
     */
    fun remainingBudget(usedBytes: Long, runUploadedBytes: Long): Long =
        (QUOTA_BYTES - usedBytes - runUploadedBytes).coerceAtLeast(0L)

    /**
     * Exactly reaching the quota is allowed; only going past it counts as exceeding.
     */
    fun wouldExceed(usedBytes: Long, runUploadedBytes: Long, nextItemBytes: Long): Boolean =
        usedBytes + runUploadedBytes + nextItemBytes > QUOTA_BYTES

    fun friendlyLimitMessage(skippedItems: Int): String {
        // Zero uses the plural, giving "0 items".
        val word = if (skippedItems == 1) "item" else "items"
        return "You've reached your 100 GB backup limit — $skippedItems $word not backed up. " +
            "Choose what to keep or ask for more room."
    }
}
