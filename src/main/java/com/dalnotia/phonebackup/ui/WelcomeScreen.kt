/*
 * Draws a stateless welcome page: a scrollable, centered column with a headline, a short
 * description, a tinted card of privacy bullets and a full-width button. The button only invokes
 * onGetStarted. The screen keeps nothing but its scroll position, so the caller decides what comes
 * next.
 */
package com.dalnotia.phonebackup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Welcome screen: explains in plain language what the app does before the user gets started. */
@Composable
fun WelcomeScreen(onGetStarted: () -> Unit) {
    // Scroll comes before padding, so the insets scroll with the content. The 20 dp gap goes
    // between every child, spacers included.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Added to the 32 dp top padding and one 20 dp gap, this puts the headline 60 dp below the
        // top.
        Spacer(Modifier.height(8.dp))

        Text(
            "Welcome to Phone Backup",
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            "This keeps a private, encrypted backup of your photos & videos. Only you can open it.",
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )

        // Privacy assurance in plain language
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        ) {
            // Its own 8 dp spacing keeps the bullet lines tighter than the outer column's 20 dp
            // gaps.
            Column(Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Your privacy", style = MaterialTheme.typography.titleMedium)
                Text("•  Every photo is locked with your password before it leaves your phone.", style = MaterialTheme.typography.bodyLarge)
                Text("•  Your storage and this app can only see a scrambled (encrypted) file.", style = MaterialTheme.typography.bodyLarge)
                Text("•  Without your password, nobody — not even us — can open your photos.", style = MaterialTheme.typography.bodyLarge)
                Text("•  Backups go to YOUR own storage, not to us or anyone else.", style = MaterialTheme.typography.bodyLarge)
            }
        }

        // With the two 20 dp gaps around it, this leaves 48 dp between the card and the button.
        Spacer(Modifier.height(8.dp))

        // The 64 dp height gives a large tap target, and every tap calls onGetStarted with no
        // guard against repeats.
        Button(
            onClick = onGetStarted,
            modifier = Modifier.fillMaxWidth().height(64.dp),
        ) {
            Text("Get started", style = MaterialTheme.typography.titleLarge)
        }
    }
}
