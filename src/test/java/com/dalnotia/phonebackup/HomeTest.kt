package com.dalnotia.phonebackup

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnotia.phonebackup.android.LastRunStore
import com.dalnotia.phonebackup.setup.SetupCredentialStore
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 8: Home chooses what to back up, shows the estimate, the last run and its messages, and starts a backup. */
@RunWith(AndroidJUnit4::class)
class HomeTest : AppScreenTest() {
    @Before fun configure() {
        SetupCredentialStore(TestHost.context).save(server.config())
        shadowOf(TestHost.context as Application)
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    private fun launchWith(passphrase: String? = PASS) {
        SessionKeys.passphrase = passphrase?.toCharArray()
        launch()
    }

    private fun uploaded() = server.root.walk().filter { it.name.endsWith(".enc") }
        .map { it.relativeTo(server.root).path }.sorted().toList()

    @Test fun allPhotosAndVideosAreBackedUp() {
        FakeContent.addMedia("images", "a.jpg", ByteArray(10), "image/jpeg")
        FakeContent.addMedia("images", "b.jpg", ByteArray(20), "image/jpeg")
        FakeContent.addMedia("video", "c.mp4", ByteArray(30), "video/mp4")
        launchWith()
        click("Back up all photos & videos")
        awaitText("Back to home")
        TestHost.runEnqueuedWork()
        assertEquals(
            listOf("backups/DCIM/Camera/a.jpg.enc", "backups/DCIM/Camera/b.jpg.enc", "backups/DCIM/Camera/c.mp4.enc"),
            uploaded(),
        )
    }

    @Test fun pickedFilesAndFoldersShowTheirEstimateAndAreBackedUp() {
        launchWith()
        click("Choose files and folders")
        click("Add files")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, FakeContent.addDocument("notes.pdf", ByteArray(100)))
        FakeContent.addDocument("trip/day1.jpg", ByteArray(1000))
        FakeContent.addDocument("trip/day2.jpg", ByteArray(2000))
        click("Add a folder")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, FakeContent.treeUri("trip"))
        awaitText("3 item(s), 3.10 kB")

        val file = SelectionStore(TestHost.context).list().indexOfFirst { it.kind == SelectionKind.FILE }
        compose.onAllNodesWithText("Remove")[file].performClick()
        awaitText("2 item(s), 3.00 kB")
        click("Back up selection")
        awaitText("Back to home")
        TestHost.runEnqueuedWork()
        assertEquals(listOf("backups/trip/day1.jpg.enc", "backups/trip/day2.jpg.enc"), uploaded())
    }

    @Test fun restartedAppAsksForThePassphraseOnce() {
        FakeContent.addMedia("images", "a.jpg", ByteArray(10), "image/jpeg")
        launchWith(passphrase = null)
        compose.onNodeWithText("Your passphrase").performTextInput(PASS)
        click("Unlock")
        click("Back up all photos & videos")
        awaitText("Back to home")
        assertEquals(PASS, String(SessionKeys.passphrase!!))
    }

    @Test fun lastRunBannerAndEachReasonNotToStart() {
        LastRunStore.record(TestHost.context, LastRunStore.Outcome.SUCCESS, completedItems = 4)
        launchWith()
        awaitText("4 files backed up safely.")

        click("Back up all photos & videos")
        awaitText("There is nothing to back up yet")

        click("Choose files and folders")
        click("Add files")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, FakeContent.addDocument("phonebackup-setup.png", ByteArray(500)))
        click("Back up selection")
        awaitText("The file you picked is your backup setup code")

        SetupCredentialStore(TestHost.context).clear()
        click("Back up selection")
        awaitText("Your backup isn't set up yet.")
    }

    /** Job 8: Progress follows the run, pauses it, goes back, and at the limit opens the selection. */
    @Test fun progressFollowsTheRunPausesAndOffersToChooseWhatToKeepAtTheLimit() {
        listOf("a.jpg", "b.jpg", "c.jpg").forEach { FakeContent.addMedia("images", it, ByteArray(50), "image/jpeg") }
        launchWith()
        click("Back up all photos & videos")
        awaitText("Pause")
        click("Pause")
        awaitText("Backup paused")
        assertEquals(0, compose.onAllNodesWithText("Pause").fetchSemanticsNodes().size)
        click("Back to home")

        click("Back up all photos & videos")
        awaitText("Pause")
        TestHost.runEnqueuedWork()
        awaitText("Backup complete (3 file(s))")
        awaitText("3 of 3 file(s) backed up")
        click("Back to home")

        RandomAccessFile(File(server.base(), "old.bin"), "rw").use { it.setLength(QuotaGuard.QUOTA_BYTES) }
        click("Back up all photos & videos")
        awaitText("Pause")
        TestHost.runEnqueuedWork()
        awaitText("You've reached your 100 GB backup limit — 3 items not backed up.")
        click("Choose what to keep")
        awaitText("Choose what to back up")
    }

    private companion object {
        const val PASS = "cedar-ferry-otter-moss-42"
    }
}
