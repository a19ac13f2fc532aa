package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.android.BackupScopeFilter
import com.dalnotia.phonebackup.model.BackupItem
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupScopeFilterTest {
    private fun item(name: String, mime: String, size: Long) =
        BackupItem(id = name, sourcePath = "content://x/$name", remotePath = "b/$name", sizeBytes = size, lastModifiedEpochMs = 0, mime = mime)

    @Test fun onlySmallSetupImagesAndTextsAreLeftOut() {
        val items = listOf(
            item("PhoneBackup-Setup.png", "image/png", 4_000),
            item("setup code.txt", "text/plain", 90),
            item("setup-day.jpg", "image/jpeg", 3_000_000),
            item("setup.pdf", "application/pdf", 1_000),
            item("beach.jpg", "image/jpeg", 1_000),
        )
        val result = BackupScopeFilter.filter(items)
        assertEquals(listOf("setup-day.jpg", "setup.pdf", "beach.jpg"), result.kept.map { it.id })
        assertEquals(2, result.excludedCount)
    }
}
