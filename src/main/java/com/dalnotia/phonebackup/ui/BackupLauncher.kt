package com.dalnotia.phonebackup.ui

import android.content.Context
import android.util.Log
import com.dalnotia.phonebackup.AndroidSourceScanner
import com.dalnotia.phonebackup.android.BackupController
import com.dalnotia.phonebackup.android.BackupScopeFilter
import com.dalnotia.phonebackup.setup.SetupCredentialStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wires the UI pieces together:
 *  * [SetupCredentialStore] → backup config
 *  * [AndroidSourceScanner]   → media list
 *  * [BackupScopeFilter]      → drops setup artifacts from the set
 *  * [BackupController]       → backup request handoff
 *
 * Returns a small Result so the calling screen can render the right next step
 * (start progress screen, send the user back to setup, or surface an error).
 */
object BackupLauncher {

    /**
     * Which source the backup scans. ALL_MEDIA is the default.
     */
    enum class SourceMode { ALL_MEDIA, SELECTED }

    sealed interface Result {
        data class Started(val requestId: UUID) : Result
        /** Setup is incomplete; the UI should send the user to [Routes.SETUP]. */
        data object NotConfigured : Result
        /** No backup-eligible items found; UI should explain rather than start work. */
        data object EmptyLibrary : Result
        data class Failed(val message: String) : Result
    }

    /**
     * Reads + filters + starts the backup. The scan, filter and handoff run on
     * the IO dispatcher. The controller receives a copy of [passphrase].
     *
     * [mode] selects the scan source: ALL_MEDIA scans all media, SELECTED
     * scans the selected items.
     */
    suspend fun launch(
        context: Context,
        passphrase: CharArray,
        mode: SourceMode = SourceMode.ALL_MEDIA,
    ): Result = withContext(Dispatchers.IO) {
        try {
            // A null config stops here, before any scanning happens.
            val config = SetupCredentialStore(context).load() ?: return@withContext Result.NotConfigured
            // The scanner and controller get the application context, not the calling screen's.
            val app = context.applicationContext
            val scanner = AndroidSourceScanner(app)

            val scanned = when (mode) {
                SourceMode.ALL_MEDIA -> scanner.scanAllMedia()
                SourceMode.SELECTED -> scanner.scanSelected()
            }

            val filtered = BackupScopeFilter.filter(scanned)
            // Only the count is logged, never the excluded items.
            if (filtered.excludedCount > 0) {
                Log.i(
                    "BackupLauncher",
                    "Scope filter excluded ${filtered.excludedCount} setup artifact(s) from the backup set",
                )
            }
            val items = filtered.kept

            // Empty after filtering has two causes: everything was a setup artifact (excludedCount
            // > 0), or nothing was found at all.
            if (items.isEmpty()) {
                // If the filter stripped a setup artifact, say so instead of
                // reporting an empty library.
                return@withContext if (filtered.excludedCount > 0) {
                    Result.Failed(
                        "The file you picked is your backup setup code, which is never backed up " +
                            "(it works like a key). Pick your photos or other files instead.",
                    )
                } else {
                    Result.EmptyLibrary
                }
            }

            // Hand over a copy; the caller keeps its own array.
            val ph = passphrase.copyOf()
            // The controller receives only the copy, so the caller's array is never modified here
            // and the caller may clear its own once this returns.
            val id = BackupController.startBackupNow(app, items, ph, config)
            Result.Started(id)
        } catch (t: Throwable) {
            // Any throw from load, scan, filter or handoff becomes Failed, with a fixed text when
            // the throwable has no message.
            Result.Failed(t.message ?: "Backup could not be started.")
        }
    }
}
