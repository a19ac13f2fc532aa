/*
 * Renders first-run setup as one scrolling Compose column. Every setup value shown comes from
 * SetupViewModel's uiState, and every user action is forwarded to a view-model method. The screen
 * holds only one piece of setup data of its own, the showPaste toggle; code acceptance, errors,
 * passphrase text, the reveal flag and whether Continue is enabled all come from state. Step 1
 * feeds either a picked image Uri or pasted text to the view model, step 2 edits the passphrase
 * and its confirmation, and the final button passes onConfigured to vm.onContinue. The private
 * composables below draw the header, the cards and the reveal toggle.
 */
package com.dalnotia.phonebackup.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * First-run onboarding — two guided steps:
 *
 *  1. Add the setup code, via a QR-image picker (no typing) with a paste
 *     fallback.
 *  2. Create a recovery passphrase, optionally via a suggested passphrase
 *     that the user saves before continuing.
 *
 * Once both steps are done and the user confirms they've stored the
 * passphrase, Continue hands [onConfigured] to the view model.
 */
@Composable
fun SetupScreen(onConfigured: () -> Unit) {
    // viewModel() returns the SetupViewModel held by the nearest ViewModelStoreOwner, so the same
    // instance and its state survive recomposition and configuration changes.
    val vm: SetupViewModel = viewModel()
    // Collects uiState only while the lifecycle is at least STARTED; each emission recomposes the
    // screen, and every field below reads from this one state snapshot.
    val state by vm.uiState.collectAsStateWithLifecycle()

    // GetContent opens the system content picker and hands the chosen Uri, or null if the user
    // backs out, straight to onQrImagePicked, so the cancel case is handled in the view model.
    val pickQrImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> vm.onQrImagePicked(uri) }

    // Plain remember keeps this flag across recompositions but not across configuration changes or
    // process death, unlike the view-model state.
    var showPaste by remember { mutableStateOf(false) }

    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it rather than framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
    ) {
        Text("Set up your backup", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Two quick steps: add the code we sent you, then create a passphrase " +
                "that keeps your photos private.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(28.dp))

        // ── Step 1: the setup code ─────────────────────────────────────────
        SectionHeader("1", "Add your setup code")
        Spacer(Modifier.height(4.dp))
        Text(
            "We sent you a QR image. Tap below and pick that picture — we'll read " +
                "it for you. No typing needed.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))

        // Once codeAccepted is true, the picker button, qrError text and paste field are all
        // dropped from the tree and only the confirmation card remains.
        if (state.codeAccepted) {
            CodeAcceptedCard()
        } else {
            Button(
                onClick = { pickQrImage.launch("image/*") },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Add QR image") }

            // Picker failures surface here through qrError, while paste failures go through
            // codeError in the text field's supporting text, so the two sources report errors
            // separately.
            state.qrError?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(12.dp))
            // Hiding the field only stops drawing it; state.code stays in the view model, so
            // reopening shows whatever was typed before.
            TextButton(onClick = { showPaste = !showPaste }) {
                Text(if (showPaste) "Hide typing option" else "or paste your code instead")
            }

            if (showPaste) {
                Spacer(Modifier.height(4.dp))
                // The field displays state.code, so a keystroke only appears once onCodeChanged
                // has updated the state and the screen recomposes.
                OutlinedTextField(
                    value = state.code,
                    onValueChange = vm::onCodeChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Paste your setup code") },
                    placeholder = { Text("PB1.…") },
                    supportingText = {
                        state.codeError?.let { Text(it) }
                            ?: Text("Paste the whole code, exactly as you received it.")
                    },
                    isError = state.codeError != null,
                )
                Spacer(Modifier.height(8.dp))
                // isNotBlank disables the button for empty or whitespace-only input, so "   "
                // keeps it off while "PB1.x" enables it.
                OutlinedButton(
                    onClick = vm::onSubmitCode,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.code.isNotBlank(),
                ) { Text("Use this code") }
            }
        }

        Spacer(Modifier.height(32.dp))

        // ── Step 2: the recovery passphrase ────────────────────────────────
        SectionHeader("2", "Create your backup passphrase")
        Spacer(Modifier.height(4.dp))
        Text(
            "This passphrase encrypts your photos before they leave your phone. " +
                "Pick something only you know — at least 8 characters. Not sure what " +
                "to use? Let us suggest one.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))

        // The button is always enabled, so each press calls onSuggestPassphrase again; what
        // happens to any passphrase already there is decided by the view model.
        OutlinedButton(
            onClick = vm::onSuggestPassphrase,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Suggest a passphrase for me")
        }

        // Both conditions must hold: if the user clears the field after a suggestion, passphrase
        // is empty and the card disappears even while passphraseSuggested stays true.
        if (state.passphraseSuggested && state.passphrase.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            SuggestedPassphraseCard(state.passphrase)
        }

        Spacer(Modifier.height(12.dp))

        // One transformation is shared by both fields, so the single Show/Hide toggle on the first
        // field masks or reveals the passphrase and its confirmation together.
        val fieldTransformation =
            if (state.reveal) VisualTransformation.None else PasswordVisualTransformation()

        // passphraseError turns both fields red, but its message text is shown only under the
        // confirm field.
        OutlinedTextField(
            value = state.passphrase,
            onValueChange = vm::onPassphraseChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your passphrase") },
            singleLine = true,
            visualTransformation = fieldTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = { RevealToggle(state.reveal, vm::onToggleReveal) },
            isError = state.passphraseError != null,
        )

        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = state.confirm,
            onValueChange = vm::onConfirmChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confirm passphrase") },
            singleLine = true,
            visualTransformation = fieldTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            isError = state.passphraseError != null,
            supportingText = { state.passphraseError?.let { Text(it) } },
        )

        Spacer(Modifier.height(28.dp))

        WarningCard()

        Spacer(Modifier.height(16.dp))

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox shows state.acknowledged and sends the new checked value to the view
            // model; it changes nothing locally.
            Checkbox(
                checked = state.acknowledged,
                onCheckedChange = vm::onAcknowledgeChanged,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "I've saved my passphrase somewhere safe.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(24.dp))

        // Enablement rests entirely on canContinue from the view model. The callback is not
        // invoked here but handed to onContinue, which decides whether and when to call it.
        Button(
            onClick = { vm.onContinue(onConfigured) },
            enabled = state.canContinue,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Text("Continue")
        }

        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun SectionHeader(number: String, title: String) {
    // The number and title share a row and are centred vertically; the number takes the primary
    // colour at a smaller type size than the title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            number,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.width(10.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun CodeAcceptedCard() {
    // primaryContainer colours mark success and set the default content colour for the check mark
    // and message inside.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    ) {
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("✓", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(10.dp))
            Text("Setup code added. You're ready for step 2.")
        }
    }
}

@Composable
private fun SuggestedPassphraseCard(passphrase: String) {
    // The clipboard manager is read from the composition local; setText below replaces whatever
    // the clipboard held with the passphrase as plain text.
    val clipboard = LocalClipboardManager.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Your passphrase", style = MaterialTheme.typography.titleMedium)
            // The passphrase is drawn in a large monospace style so every character takes the same
            // width when the user writes it down.
            Text(
                passphrase,
                style = MaterialTheme.typography.headlineSmall,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "Screenshot or write this down NOW. It's the only key to your photos — " +
                    "if it's lost, they can't be recovered.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Copying does not mark the passphrase as saved; the acknowledgement checkbox stays a
            // separate step.
            OutlinedButton(
                onClick = { clipboard.setText(AnnotatedString(passphrase)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Copy to clipboard") }
        }
    }
}

@Composable
private fun WarningCard() {
    // errorContainer colours set this warning apart from the success and suggestion cards, which
    // use primary and tertiary containers.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Text(
            "There is no recovery. We can never see your photos or get them back " +
                "for you. If you lose your phone and your passphrase, those photos are " +
                "gone for good.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun RevealToggle(reveal: Boolean, onToggle: () -> Unit) {
    // Screen readers get a full "Show passphrase" or "Hide passphrase" label while the visible
    // text stays a short word.
    val desc = if (reveal) "Hide passphrase" else "Show passphrase"
    // Setting contentDescription through semantics gives accessibility services a label for the
    // button, and the label follows the reveal flag.
    TextButton(onClick = onToggle, modifier = Modifier.semantics { contentDescription = desc }) {
        Text(if (reveal) "Hide" else "Show")
    }
}
