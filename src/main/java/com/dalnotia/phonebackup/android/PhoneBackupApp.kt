package com.dalnotia.phonebackup.android

import android.app.Application
import com.dalnotia.phonebackup.SshjConfigFactory

/**
 * App-scoped setup that runs once at process start.
 */
class PhoneBackupApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any SSH configuration is built.
        SshjConfigFactory.ensureUnpinnedJcaLookups()
    }
}
