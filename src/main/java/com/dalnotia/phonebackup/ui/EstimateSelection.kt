package com.dalnotia.phonebackup.ui

import android.content.Context
import com.dalnotia.phonebackup.AndroidSourceScanner
import com.dalnotia.phonebackup.SelectionEstimate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Estimates the current selection with [AndroidSourceScanner.estimateSelected],
 * off the main thread.
 */
suspend fun estimateSelection(context: Context): SelectionEstimate = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher with the application context, so it may be called from the main
    // thread.
    AndroidSourceScanner(context.applicationContext).estimateSelected()
}
