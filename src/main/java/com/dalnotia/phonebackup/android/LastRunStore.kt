/*
 * Keeps one record of the latest backup attempt in a private SharedPreferences file. record
 * overwrites every key in a single edit, load rebuilds a LastRun from those keys, and clear wipes
 * the file. load returns null when no outcome is stored or the stored name is not an Outcome
 * constant.
 */
package com.dalnotia.phonebackup.android

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the outcome of the most recent backup attempt in SharedPreferences.
 *
 * Only (outcome, failureKind, item counts, timestamp, retry flag) are stored.
 * One record per backup attempt; the next attempt replaces it.
 */
object LastRunStore {

    private const val PREFS_NAME = "phonebackup.lastrun"
    private const val KEY_OUTCOME = "outcome"
    private const val KEY_KIND = "failure_kind"
    private const val KEY_COMPLETED = "completed_items"
    private const val KEY_FAILED = "failed_items"
    private const val KEY_AT = "at_epoch_ms"
    private const val KEY_RETRY = "retry_scheduled"

    enum class Outcome { SUCCESS, PARTIAL, FAILED, LIMIT_REACHED }

    data class LastRun(
        val outcome: Outcome,
        val failureKind: FailureKind?,
        val completedItems: Int,
        val failedItems: Int,
        val atEpochMs: Long,
        val retryScheduled: Boolean,
    )

    fun record(
        context: Context,
        outcome: Outcome,
        failureKind: FailureKind? = null,
        completedItems: Int = 0,
        failedItems: Int = 0,
        retryScheduled: Boolean = false,
        atEpochMs: Long = System.currentTimeMillis(),
    ) {
        /**
         * apply writes asynchronously. A null failureKind passed to putString removes that key, so
         * a later load gets a null kind instead of one left over from an earlier run.
         */
        prefs(context).edit()
            .putString(KEY_OUTCOME, outcome.name)
            .putString(KEY_KIND, failureKind?.name)
            .putInt(KEY_COMPLETED, completedItems)
            .putInt(KEY_FAILED, failedItems)
            .putLong(KEY_AT, atEpochMs)
            .putBoolean(KEY_RETRY, retryScheduled)
            .apply()
    }

    fun load(context: Context): LastRun? {
        val p = prefs(context)
        val outcomeName = p.getString(KEY_OUTCOME, null) ?: return null
        // A stored name that is not an Outcome constant makes valueOf throw. runCatching turns
        // that into null, so load reports no record instead of crashing.
        val outcome = runCatching { Outcome.valueOf(outcomeName) }.getOrNull() ?: return null
        val kindName = p.getString(KEY_KIND, null)
        // An unknown failure-kind name becomes null, and the rest of the record is still returned.
        val kind = kindName?.let { runCatching { FailureKind.valueOf(it) }.getOrNull() }
        return LastRun(
            outcome = outcome,
            failureKind = kind,
            completedItems = p.getInt(KEY_COMPLETED, 0),
            failedItems = p.getInt(KEY_FAILED, 0),
            atEpochMs = p.getLong(KEY_AT, 0L),
            retryScheduled = p.getBoolean(KEY_RETRY, false),
        )
    }

    /**
     * Removes every key in the file, so load returns null afterwards.
     */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
