package com.dalnotia.phonebackup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnotia.phonebackup.android.MainActivity
import com.dalnotia.phonebackup.setup.SetupCode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start under Robolectric (README): the host launches the manifest's launcher activity,
 * and this prints what the screen shows. Run it with `-Dtest=AppStart`.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        TestHost.install()
        SftpTestServer().use { server ->
            println("Local SFTP storage; its setup code: ${SetupCode.encode(server.config())}")
            val launch = TestHost.context.packageManager.getLaunchIntentForPackage(TestHost.context.packageName)!!
            ActivityScenario.launch<MainActivity>(launch).use {
                compose.waitForIdle()
                println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            }
        }
    }
}
