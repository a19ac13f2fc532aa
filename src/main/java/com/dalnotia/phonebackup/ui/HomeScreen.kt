package com.dalnotia.phonebackup.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalnotia.phonebackup.SelectedSource
import com.dalnotia.phonebackup.SelectionEstimate
import com.dalnotia.phonebackup.SelectionStore
import com.dalnotia.phonebackup.SessionKeys
import com.dalnotia.phonebackup.android.BackupProgressBus
import com.dalnotia.phonebackup.android.LastRunCopy
import com.dalnotia.phonebackup.android.LastRunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Home: back up every photo and video ([HomeView.CHOOSER]), or files and folders the user picks
 * ([HomeView.SELECTING]), with the last run's summary on top. [onProgress] runs once a backup has
 * started.
 */
@Composable
fun HomeScreen(onProgress: () -> Unit, startInSelection: Boolean = false) {
    val vm: HomeViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectionStore = remember { SelectionStore(context) }

    var view by remember { mutableStateOf(if (startInSelection) HomeView.SELECTING else HomeView.CHOOSER) }
    var hasPassphrase by remember { mutableStateOf(SessionKeys.passphrase != null) }
    var lastRun by remember { mutableStateOf<LastRunStore.LastRun?>(null) }
    var sources by remember { mutableStateOf(emptyList<SelectedSource>()) }
    var estimate by remember { mutableStateOf<SelectionEstimate?>(null) }
    // Bumped whenever the selection or the screen may have changed, to read them again.
    var refresh by remember { mutableIntStateOf(0) }

    LifecycleResumeEffect(Unit) {
        refresh++
        HomeScreenPauseOrDisposeResult(this)
    }
    LaunchedEffect(refresh) {
        lastRun = LastRunStore.load(context)
        sources = selectionStore.list()
        estimate = estimateSelection(context)
    }

    fun start(mode: BackupLauncher.SourceMode) {
        val passphrase = SessionKeys.passphrase ?: return
        BackupProgressBus.reset()
        // Navigation must happen on the main thread, whichever dispatcher the scope resumes on.
        scope.launch(Dispatchers.Main) { if (vm.prepareAndStart(context, passphrase, mode)) onProgress() }
    }

    val askMediaPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted -> if (granted.values.all { it }) start(BackupLauncher.SourceMode.ALL_MEDIA) }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) selectionStore.addFile(uri)
        refresh++
    }
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) selectionStore.addTree(uri)
        refresh++
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Your backup", style = MaterialTheme.typography.headlineMedium)

        lastRun?.let { LastRunBanner(LastRunCopy.bannerFor(it)) }

        // After the app restarts no passphrase is held, so it is asked for once here.
        if (!hasPassphrase) {
            PassphrasePrompt(onUnlock = { entered ->
                SessionKeys.passphrase = entered.toCharArray()
                hasPassphrase = true
            })
        }

        val canStart = hasPassphrase && !state.preparing
        when (view) {
            HomeView.CHOOSER -> {
                Button(
                    onClick = {
                        val missing = mediaPermissions().filter {
                            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                        }
                        if (missing.isEmpty()) {
                            start(BackupLauncher.SourceMode.ALL_MEDIA)
                        } else {
                            askMediaPermission.launch(missing.toTypedArray())
                        }
                    },
                    enabled = canStart,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Back up all photos & videos") }
                OutlinedButton(
                    onClick = { view = HomeView.SELECTING },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Choose files and folders") }
            }
            HomeView.SELECTING -> {
                Text("Choose what to back up", style = MaterialTheme.typography.titleLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { pickFile.launch(arrayOf("*/*")) }) { Text("Add files") }
                    OutlinedButton(onClick = { pickFolder.launch(null) }) { Text("Add a folder") }
                }
                sources.forEach { source ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            source.uri.lastPathSegment ?: source.uri.toString(),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextButton(onClick = {
                            selectionStore.remove(source.uri)
                            refresh++
                        }) { Text("Remove") }
                    }
                }
                if (sources.isEmpty()) {
                    Text("Nothing chosen yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    estimate?.let {
                        Text("${it.itemCount} item(s), ${Formatter.formatFileSize(context, it.totalBytes)}")
                    }
                    TextButton(onClick = {
                        selectionStore.clear()
                        refresh++
                    }) { Text("Clear all") }
                }
                Button(
                    onClick = { start(BackupLauncher.SourceMode.SELECTED) },
                    enabled = canStart && sources.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Back up selection") }
                TextButton(onClick = { view = HomeView.CHOOSER }) { Text("Back") }
            }
        }

        when {
            state.preparing -> Text("Preparing your backup…")
            state.notConfigured -> Text(
                "Your backup isn't set up yet. Add your setup code first.",
                color = MaterialTheme.colorScheme.error,
            )
            state.emptyLibrary -> Text(
                "There is nothing to back up yet: no photos, videos or files were found.",
                color = MaterialTheme.colorScheme.error,
            )
            state.error != null -> Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Reading images and videos needs READ_MEDIA_* from Android 13, READ_EXTERNAL_STORAGE before. */
private fun mediaPermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    } else {
        listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

@Composable
private fun LastRunBanner(banner: LastRunCopy.Banner) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (banner.isError) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            },
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(banner.title, style = MaterialTheme.typography.titleMedium)
            Text(banner.body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun PassphrasePrompt(onUnlock: (String) -> Unit) {
    var entered by remember { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Enter your backup passphrase to back up.", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = entered,
                onValueChange = { entered = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your passphrase") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Button(onClick = { onUnlock(entered) }, enabled = entered.isNotEmpty()) { Text("Unlock") }
        }
    }
}
