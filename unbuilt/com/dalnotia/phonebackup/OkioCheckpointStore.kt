/*
 * Saves upload checkpoints as files named after the item ID plus ".json", and reads them back.
 * upsert and get address one file each. allPending and clearCompleted scan every ".json" file and
 * split the checkpoints by state: DONE and SKIPPED count as finished, and every other state counts
 * as pending.
 */
package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.UploadCheckpoint
import com.dalnotia.phonebackup.model.UploadState
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Persists one [UploadCheckpoint] per item as a small JSON file in [dir].
 * Writes go to a temporary file that is then atomically moved into place.
 */
class OkioCheckpointStore(
    private val fs: FileSystem,
    private val dir: Path,
) : CheckpointStore {
    /**
     * ignoreUnknownKeys lets files with fields that UploadCheckpoint lacks still decode, and
     * encodeDefaults writes default-valued properties too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
        encodeDefaults = true
    }

    override suspend fun upsert(checkpoint: UploadCheckpoint) {
        // Only writes create the directory. Reads treat a missing directory or file as empty.
        ensureDir()
        val target = pathFor(checkpoint.itemId)
        // The temporary file lives in the same directory, and its ".tmp" suffix keeps the scans
        // below from reading it.
        val tmp = dir.resolve("${checkpoint.itemId}.tmp")
        val bytes = json.encodeToString(UploadCheckpoint.serializer(), checkpoint)
        fs.sink(tmp).buffer().use { it.writeUtf8(bytes) }
        fs.atomicMove(tmp, target)
    }

    override suspend fun get(itemId: String): UploadCheckpoint? {
        val path = pathFor(itemId)
        // A missing file gives null, but a file that fails to decode throws here.
        if (!fs.exists(path)) return null
        val text = fs.source(path).buffer().use { it.readUtf8() }
        return json.decodeFromString(UploadCheckpoint.serializer(), text)
    }

    override suspend fun allPending(): List<UploadCheckpoint> {
        if (!fs.exists(dir)) return emptyList()
        // A file that cannot be read or decoded is skipped, so the rest of the listing is still
        // returned.
        return fs.list(dir)
            .filter { it.name.endsWith(".json") }
            .mapNotNull { path ->
                runCatching {
                    val text = fs.source(path).buffer().use { it.readUtf8() }
                    json.decodeFromString(UploadCheckpoint.serializer(), text)
                }.getOrNull()
            }
            .filter { it.state != UploadState.DONE && it.state != UploadState.SKIPPED }
    }

    override suspend fun clearCompleted() {
        if (!fs.exists(dir)) return
        // Files that fail to decode stay on disk, because runCatching swallows the error.
        fs.list(dir).filter { it.name.endsWith(".json") }.forEach { path ->
            runCatching {
                val text = fs.source(path).buffer().use { it.readUtf8() }
                val cp = json.decodeFromString(UploadCheckpoint.serializer(), text)
                if (cp.state == UploadState.DONE || cp.state == UploadState.SKIPPED) {
                    fs.delete(path)
                }
            }
        }
    }

    /**
     * The item ID is used as the file name unchanged.
     */
    private fun pathFor(itemId: String): Path = dir / "$itemId.json"

    private fun ensureDir() {
        if (!fs.exists(dir)) {
            fs.createDirectories(dir)
        }
    }
}
