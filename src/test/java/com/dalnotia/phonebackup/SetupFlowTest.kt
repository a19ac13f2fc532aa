package com.dalnotia.phonebackup

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnotia.phonebackup.android.MainActivity
import com.dalnotia.phonebackup.setup.SetupCode
import com.dalnotia.phonebackup.setup.SetupCredentialStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 5: launch, Welcome, the setup code (pasted or from a QR image), the passphrase. */
@RunWith(AndroidJUnit4::class)
class SetupFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: SftpTestServer
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() {
        TestHost.install()
        FakeContent.register()
        server = SftpTestServer()
    }

    @After fun tearDown() {
        app.close()
        server.close()
    }

    private fun launch() {
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun text(value: String) = compose.onNodeWithText(value).performScrollTo()

    @Test fun freshInstallLandsOnWelcomeAndGetStartedOpensSetup() {
        launch()
        compose.onNodeWithText("Welcome to Phone Backup").assertIsDisplayed()
        compose.onNodeWithText("Get started").performClick()
        compose.onNodeWithText("Set up your backup").assertIsDisplayed()
    }

    @Test fun pastedCodeAndPassphraseReachHomeAndBackLeavesTheApp() {
        launch()
        compose.onNodeWithText("Get started").performClick()
        text("or paste your code instead").performClick()
        text("Paste your setup code").performTextInput(SetupCode.encode(server.config()))
        text("Use this code").performClick()
        text("Setup code added. You're ready for step 2.").assertIsDisplayed()
        assertEquals(server.config(), SetupCredentialStore(TestHost.context).load())

        text("Suggest a passphrase for me").performClick()
        text("Copy to clipboard").assertIsDisplayed()
        text("Hide").performClick()
        text("Show").assertIsDisplayed()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        text("Continue").performClick()
        compose.onNodeWithText("Your backup").assertIsDisplayed()
        assertTrue(SessionKeys.passphrase!!.size >= 8)

        app.onActivity { activity ->
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test fun qrImageIsReadAndStoredAndAPictureWithoutQrIsRefused() {
        launch()
        compose.onNodeWithText("Get started").performClick()
        pickImage(FakeContent.addDocument("photo.png", png(null)))
        text("Couldn't read that image — make sure it's the QR we sent you.").assertIsDisplayed()
        assertFalse(SetupCredentialStore(TestHost.context).isConfigured)

        pickImage(FakeContent.addDocument("setup-qr.png", png(SetupCode.encode(server.config()))))
        text("Setup code added. You're ready for step 2.").assertIsDisplayed()
        assertEquals(server.config(), SetupCredentialStore(TestHost.context).load())
    }

    @Test fun configuredAppLandsOnHome() {
        SetupCredentialStore(TestHost.context).save(server.config())
        launch()
        compose.onNodeWithText("Your backup").assertIsDisplayed()
    }

    /** Taps "Add QR image" and answers the picker with [uri], as the system would. */
    private fun pickImage(uri: android.net.Uri) {
        text("Add QR image").performClick()
        app.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    /** A PNG of [text]'s QR code, or of a plain grey square when [text] is null. */
    private fun png(text: String?): ByteArray {
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        for (x in 0 until 300) for (y in 0 until 300) {
            image.setRGB(x, y, if (matrix == null) 0x808080 else if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
