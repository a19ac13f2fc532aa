package com.dalnotia.phonebackup

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.dalnotia.phonebackup.android.BackupController
import com.dalnotia.phonebackup.android.BackupProgressBus
import com.dalnotia.phonebackup.android.FailureKind
import com.dalnotia.phonebackup.android.LastRunStore
import com.dalnotia.phonebackup.android.LastRunStore.Outcome
import com.dalnotia.phonebackup.android.PinningVerifier
import com.dalnotia.phonebackup.model.BackupItem
import com.dalnotia.phonebackup.model.RunPhase
import com.dalnotia.phonebackup.model.SftpConfig
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 7 and 9: the backup run through BackupController and WorkManager, and decrypting what it uploaded. */
@RunWith(AndroidJUnit4::class)
class BackupRunTest {
    private lateinit var server: SftpTestServer
    private lateinit var items: List<BackupItem>
    private val originals = listOf("hello".toByteArray(), Random(7).nextBytes(2_500_000), ByteArray(3000) { it.toByte() })

    @Before fun setUp() {
        TestHost.install()
        server = SftpTestServer()
        val dir = Files.createTempDirectory("local").toFile()
        items = originals.mapIndexed { i, bytes ->
            val f = File(dir, "f$i.jpg").apply { writeBytes(bytes) }
            BackupItem("i$i", f.path, "${SftpTestServer.BASE}/DCIM/f$i.jpg", f.length(), f.lastModified())
        }
    }

    @After fun tearDown() = server.close()

    private fun run(passphrase: String = PASS, config: SftpConfig = server.config()): WorkInfo {
        val id = BackupController.startBackupNow(TestHost.context, items, passphrase.toCharArray(), config)
        TestHost.runEnqueuedWork()
        return TestHost.work(id)
    }

    private fun last() = LastRunStore.load(TestHost.context)!!
    private fun named(suffix: String) = server.root.walk().filter { it.name.endsWith(suffix) }.toList()
    private fun snapshot() = server.root.walk().filter { it.isFile }.associate { it.path to it.readBytes().toList() }

    @Test fun filesUploadEncryptedAndDecryptBackAndAnotherPassphraseChangesNothing() {
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals(Outcome.SUCCESS to 3, last().outcome to last().completedItems)
        assertEquals(RunPhase.COMPLETED to "Backup complete (3 file(s))", BackupProgressBus.progress.value.let { it.phase to it.message })
        assertEquals(3, named(".enc").size)
        assertEquals(listOf<File>(), named(".part"))
        assertEquals(true, File(server.base(), "vault.json").isFile)

        val dek = runBlocking {
            val client = SshjSftpClient().apply { connect(server.config(), PinningVerifier(null)) }
            VaultManager(client, AndroidCryptoBox()).openVault(PASS.toCharArray(), SftpTestServer.BASE).dek.also { client.disconnect() }
        }
        items.forEachIndexed { i, item ->
            val enc = File(server.root, "${item.remotePath}.enc").readBytes()
            val decryptor = AndroidCryptoBox().decryptingStream(dek)
            assertArrayEquals(originals[i], decryptor.update(enc, enc.size) + decryptor.finish())
        }

        val before = snapshot()
        assertEquals(WorkInfo.State.FAILED, run("a different passphrase").state)
        assertEquals(Outcome.FAILED to FailureKind.PERMANENT_AUTH, last().outcome to last().failureKind)
        assertEquals(before, snapshot())
    }

    @Test fun aFileThatCannotBeReadFailsAloneAndTheOthersUpload() {
        items = listOf(BackupItem("gone", "/nonexistent/gone.jpg", "${SftpTestServer.BASE}/DCIM/gone.jpg", 10, 0)) + items
        run()
        assertEquals(Triple(Outcome.PARTIAL, 3, 1), last().let { Triple(it.outcome, it.completedItems, it.failedItems) })
        assertEquals(3, named(".enc").size)
    }

    @Test fun aRunThatWaitsForChargingIsQueued() {
        val constraints = BackupConstraints(requiresCharging = true)
        val id = BackupController.startBackupNow(TestHost.context, items, PASS.toCharArray(), server.config(), constraints)
        assertEquals(WorkInfo.State.ENQUEUED to true, TestHost.work(id).let { it.state to it.constraints.requiresCharging() })
    }

    @Test fun unreadableVaultIsKeptAsideAndAFreshVaultMade() {
        server.base().mkdirs()
        File(server.base(), "vault.json").writeText("not a vault {")
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        val kept = named("").single { it.name.startsWith("vault.json.corrupt-") }
        assertEquals("not a vault {", kept.readText())
        assertEquals(true, File(server.base(), "vault.json").readText().contains("argon2id"))
        assertEquals(3, named(".enc").size)
    }

    @Test fun fullStorageStopsAtTheLimitAndUploadsNothing() {
        server.base().mkdirs()
        RandomAccessFile(File(server.base(), "old.bin"), "rw").use { it.setLength(QuotaGuard.QUOTA_BYTES - 2) }
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals(Outcome.LIMIT_REACHED, last().outcome)
        assertEquals(RunPhase.LIMIT_REACHED to 3, BackupProgressBus.progress.value.let { it.phase to it.skippedItems })
        assertEquals(listOf<File>(), named(".enc"))
    }

    @Test fun refusedConnectionIsRetriedAndAWrongServerPasswordIsNot() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val refused = run(config = server.config().copy(port = closedPort))
        assertEquals(WorkInfo.State.ENQUEUED to 1, refused.state to refused.runAttemptCount)
        assertEquals(Triple(Outcome.FAILED, FailureKind.TRANSIENT, true), last().let { Triple(it.outcome, it.failureKind, it.retryScheduled) })

        BackupController.cancel(TestHost.context)
        assertEquals(WorkInfo.State.FAILED, run(config = server.config("wrong")).state)
        assertEquals(FailureKind.PERMANENT_AUTH to false, last().failureKind to last().retryScheduled)
        assertEquals(0, server.openSessions())
    }

    private companion object {
        const val PASS = "correct horse battery staple"
    }
}
