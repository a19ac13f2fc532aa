package com.dalnotia.phonebackup

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnotia.phonebackup.setup.SetupCode
import com.dalnotia.phonebackup.setup.SetupCredentialStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1 to 5: launch, Welcome, the setup code (pasted or from a QR image), the passphrase. */
@RunWith(AndroidJUnit4::class)
class SetupFlowTest : AppScreenTest() {
    private fun shows(text: String) = compose.onNodeWithText(text).performScrollTo().assertIsDisplayed()

    @Test fun freshInstallLandsOnWelcomeAndGetStartedOpensSetup() {
        launch()
        shows("Welcome to Phone Backup")
        click("Get started")
        shows("Set up your backup")
    }

    @Test fun pastedCodeAndPassphraseReachHomeAndBackLeavesTheApp() {
        launch()
        click("Get started")
        click("or paste your code instead")
        compose.onNodeWithText("Paste your setup code").performTextInput(SetupCode.encode(server.config()))
        click("Use this code")
        shows("Setup code added. You're ready for step 2.")
        assertEquals(server.config(), SetupCredentialStore(TestHost.context).load())

        click("Suggest a passphrase for me")
        shows("Copy to clipboard")
        click("Hide")
        shows("Show")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("Continue")
        shows("Your backup")
        assertTrue(SessionKeys.passphrase!!.size >= 8)

        app.onActivity { activity ->
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test fun qrImageIsReadAndStoredAndAPictureWithoutQrIsRefused() {
        launch()
        click("Get started")
        click("Add QR image")
        answerPicker(Intent.ACTION_GET_CONTENT, FakeContent.addDocument("photo.png", png(null)))
        shows("Couldn't read that image — make sure it's the QR we sent you.")
        assertFalse(SetupCredentialStore(TestHost.context).isConfigured)

        click("Add QR image")
        answerPicker(Intent.ACTION_GET_CONTENT, FakeContent.addDocument("setup-qr.png", png(SetupCode.encode(server.config()))))
        shows("Setup code added. You're ready for step 2.")
        assertEquals(server.config(), SetupCredentialStore(TestHost.context).load())
    }

    @Test fun configuredAppLandsOnHome() {
        SetupCredentialStore(TestHost.context).save(server.config())
        launch()
        shows("Your backup")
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
