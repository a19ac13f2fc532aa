package com.dalnotia.phonebackup.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalnotia.phonebackup.android.BackupController
import com.dalnotia.phonebackup.android.BackupProgressBus
import com.dalnotia.phonebackup.model.RunPhase

/**
 * Follows the running backup through [BackupProgressBus]. Pause stops the run; at the storage
 * limit [onSelectMode] lets the user choose what to keep; [onBack] returns to Home.
 */
@Composable
fun ProgressScreen(onBack: () -> Unit, onSelectMode: () -> Unit) {
    val context = LocalContext.current
    val progress by BackupProgressBus.progress.collectAsStateWithLifecycle()
    // Cancelling the worker may end the run before it publishes its own PAUSED state.
    var pauseRequested by remember { mutableStateOf(false) }
    val running = !pauseRequested && (progress.phase == RunPhase.RUNNING || progress.phase == RunPhase.IDLE)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            when {
                pauseRequested || progress.phase == RunPhase.PAUSED -> "Backup paused"
                progress.phase == RunPhase.COMPLETED -> "Backup finished"
                progress.phase == RunPhase.LIMIT_REACHED -> "Storage limit reached"
                progress.phase == RunPhase.FAILED -> "Backup stopped"
                else -> "Backing up…"
            },
            style = MaterialTheme.typography.headlineMedium,
        )
        if (!pauseRequested) Text(progress.message ?: "Waiting to start…", style = MaterialTheme.typography.bodyLarge)
        LinearProgressIndicator(
            progress = {
                if (progress.totalItems == 0) 0f else progress.completedItems.toFloat() / progress.totalItems
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Text("${progress.completedItems} of ${progress.totalItems} file(s) backed up")
        Text("${Formatter.formatFileSize(context, progress.uploadedBytes)} uploaded")
        if (running) {
            progress.currentRemotePath?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            OutlinedButton(
                onClick = {
                    BackupController.cancel(context)
                    pauseRequested = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Pause") }
        }
        if (progress.phase == RunPhase.LIMIT_REACHED && !pauseRequested) {
            Button(onClick = onSelectMode, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("Choose what to keep")
            }
        }
        TextButton(onClick = onBack) { Text("Back to home") }
    }
}
