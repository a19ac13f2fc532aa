/*
 * Holds the Home screen's state as a read-only StateFlow and updates it around one backup launch.
 * It marks the state as preparing, suspends on BackupLauncher.launch, then replaces the state with
 * a fresh UiState that matches the result. Each outcome sets at most one flag or message, so
 * nothing from an earlier attempt lingers.
 */
package com.dalnotia.phonebackup.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI-state holder for the Home screen.
 */
class HomeViewModel : ViewModel() {

    data class UiState(
        val preparing: Boolean = false,
        val notConfigured: Boolean = false,
        val emptyLibrary: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Starts a backup through [BackupLauncher] and reflects the outcome in
     * [state]. Returns true once the backup has started.
     */
    suspend fun prepareAndStart(
        context: Context,
        passphrase: CharArray,
        mode: BackupLauncher.SourceMode = BackupLauncher.SourceMode.ALL_MEDIA,
    ): Boolean {
        /**
         * Replacing the whole state clears any notConfigured, emptyLibrary or error value left
         * over from a previous attempt.
         */
        _state.value = UiState(preparing = true)
        return when (val r = BackupLauncher.launch(context, passphrase, mode)) {
            is BackupLauncher.Result.Started -> {
                // A started backup resets the state to all defaults, and only this branch returns
                // true.
                _state.value = UiState()
                true
            }
            BackupLauncher.Result.NotConfigured -> {
                _state.value = UiState(notConfigured = true)
                false
            }
            BackupLauncher.Result.EmptyLibrary -> {
                _state.value = UiState(emptyLibrary = true)
                false
            }
            is BackupLauncher.Result.Failed -> {
                // This is the launcher's message, which falls back to fixed text when the thrown
                // error carried none.
                _state.value = UiState(error = r.message)
                false
            }
        }
    }
}
