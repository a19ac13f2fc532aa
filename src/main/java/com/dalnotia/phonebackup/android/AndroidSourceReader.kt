package com.dalnotia.phonebackup.android

import android.content.Context
import android.net.Uri

import com.dalnotia.phonebackup.model.BackupItem

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads bytes for a [BackupItem] from its stored locator.
 *
 * The locator on a [BackupItem] is one of:
 *   - `content://...` URI string
 *   - `file://...` URI string
 *   - bare absolute path
 *
 * URI locators are opened through the ContentResolver; a null stream from it
 * is an error, with no fallback to a file path.
 */
class AndroidSourceReader(private val context: Context) {

    /**
     * Both branches are wrapped in a 64 KiB buffer, and the caller owns and must close the
     * returned stream.
     */
    fun open(item: BackupItem): InputStream {
        return BufferedInputStream(
            when {
                isUriLocator(item.sourcePath) -> {
                    val uri = Uri.parse(item.sourcePath)
                    context.contentResolver.openInputStream(uri)
                        ?: throw IOException(
                            "ContentResolver returned null stream for ${item.id}",
                        )
                }
                else -> FileInputStream(File(item.sourcePath))
            },
            READ_BUFFER,
        )
    }

    private fun isUriLocator(locator: String): Boolean =
        locator.startsWith("content://") || locator.startsWith("file://")

    companion object {
        const val READ_BUFFER = 64 * 1024
    }
}
