package com.dalnotia.phonebackup

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnotia.phonebackup.model.SftpConfig
import com.dalnotia.phonebackup.setup.SetupCredentialStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AndroidSourceScannerTest {
    @Test fun itemsKeepTheirFolderAndNameUnderTheBaseFolder() {
        TestHost.install()
        FakeContent.register()
        SetupCredentialStore(TestHost.context).save(SftpConfig(host = "h", username = "u", password = "p", remoteBaseDir = "/phone/"))
        FakeContent.addMedia("video", "clip.mp4", ByteArray(7), "video/mp4")
        val file = FakeContent.addDocument("notes.txt", ByteArray(3))
        FakeContent.addDocument("trip/day1/a.jpg", ByteArray(10))
        FakeContent.addDocument("trip/b.jpg", ByteArray(20))
        SelectionStore(TestHost.context).apply { addFile(file); addTree(FakeContent.treeUri("trip")) }
        val scanner = AndroidSourceScanner(TestHost.context)

        val media = scanner.scanAllMedia().single()
        assertEquals(listOf("phone/DCIM/Camera/clip.mp4", "content://media/external/video/media/1", "video/mp4", 7L),
            listOf(media.remotePath, media.sourcePath, media.mime, media.sizeBytes))
        val selected = scanner.scanSelected()
        assertEquals(setOf("phone/notes.txt", "phone/trip/day1/a.jpg", "phone/trip/b.jpg"), selected.map { it.remotePath }.toSet())
        assertEquals(selected.size, selected.map { it.id }.toSet().size)
        assertEquals(SelectionEstimate(3, 33), scanner.estimateSelected())
    }
}
