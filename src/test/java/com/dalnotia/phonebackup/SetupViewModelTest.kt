package com.dalnotia.phonebackup

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnotia.phonebackup.model.SftpConfig
import com.dalnotia.phonebackup.setup.SetupCode
import com.dalnotia.phonebackup.setup.SetupCredentialStore
import com.dalnotia.phonebackup.ui.SetupViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The setup screen's rules: which code is refused with which message, and what Continue needs. */
@RunWith(AndroidJUnit4::class)
class SetupViewModelTest {
    private val code = SetupCode.encode(SftpConfig(host = "nas.home", username = "ann", password = "pw", remoteBaseDir = "b"))
    private lateinit var vm: SetupViewModel

    @Before fun setUp() {
        TestHost.install()
        vm = SetupViewModel(TestHost.context as Application)
    }

    @Test fun refusedCodesShowTheirMessageAndStoreNothing() {
        mapOf(
            " " to "Paste the setup code you were sent to get started.",
            code.replace(".", ".x") to "That code doesn't look right — check you pasted the whole thing.",
            code.replace("PB1", "PB7") to "This code is for a newer version of the app. Update the app, then try again.",
        ).forEach { (entered, message) ->
            vm.onCodeChanged(entered)
            vm.onSubmitCode()
            assertEquals(message, vm.uiState.value.codeError)
        }
        assertFalse(SetupCredentialStore(TestHost.context).isConfigured)
    }

    @Test fun continueNeedsALongEnoughMatchingAcknowledgedPassphrase() {
        var done = 0
        vm.onCodeChanged(code)
        vm.onSubmitCode()
        fun attempt(passphrase: String, confirm: String): String? {
            vm.onPassphraseChanged(passphrase)
            vm.onConfirmChanged(confirm)
            vm.onContinue { done++ }
            return vm.uiState.value.passphraseError
        }
        assertEquals("Use at least 8 characters.", attempt("short", "short"))
        assertEquals("The two passphrases don't match.", attempt("long-enough-1", "long-enough-2"))
        assertNull(attempt("long-enough-1", "long-enough-1"))
        assertEquals(0, done)
        assertNull(SessionKeys.passphrase)

        vm.onAcknowledgeChanged(true)
        vm.onContinue { done++ }
        assertEquals(1, done)
        assertEquals("long-enough-1", String(SessionKeys.passphrase!!))
    }
}
