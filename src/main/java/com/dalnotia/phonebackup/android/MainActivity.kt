/*
 * Single activity that hosts the Compose UI. It turns on edge-to-edge drawing before
 * super.onCreate, then sets AppNav inside PhoneBackupTheme as the whole screen content.
 */
package com.dalnotia.phonebackup.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.dalnotia.phonebackup.ui.AppNav
import com.dalnotia.phonebackup.ui.theme.PhoneBackupTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { PhoneBackupTheme { AppNav() } }
    }
}
