package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.android.BackupErrorClassifier.classify
import com.dalnotia.phonebackup.android.BackupErrorClassifier.classifyMessage
import com.dalnotia.phonebackup.android.FailureKind.PERMANENT_AUTH
import com.dalnotia.phonebackup.android.FailureKind.PERMANENT_CONFIG
import com.dalnotia.phonebackup.android.FailureKind.PERMANENT_CRYPTO
import com.dalnotia.phonebackup.android.FailureKind.TRANSIENT
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.GeneralSecurityException
import net.schmizz.sshj.userauth.UserAuthException
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupErrorClassifierTest {
    @Test fun chainWalkLetsAPermanentCauseWinWithinTenLinks() {
        val deepMismatch = SocketTimeoutException("slow").apply {
            initCause(IOException("wrap", VaultPassphraseMismatchException("wrong")))
        }
        assertEquals(PERMANENT_AUTH, classify(deepMismatch))
        assertEquals(PERMANENT_AUTH, classify(RuntimeException("x", UserAuthException("nope"))))
        assertEquals(TRANSIENT, classify(IOException("disk hiccup")))
        val tooDeep = (1..10).fold<Int, Throwable>(GeneralSecurityException("bad key")) { cause, _ -> IOException(cause) }
        assertEquals(TRANSIENT, classify(tooDeep))
    }

    @Test fun messageMarkersAreCheckedCryptoThenAuthThenConfig() {
        assertEquals(PERMANENT_CRYPTO, classifyMessage("Auth fail: No such algorithm"))
        assertEquals(PERMANENT_AUTH, classifyMessage("Permission denied: not configured"))
        assertEquals(PERMANENT_CONFIG, classifyMessage("credentials expired"))
        assertEquals(TRANSIENT, classifyMessage("connection reset"))
        assertEquals(TRANSIENT, classifyMessage(""))
    }
}
