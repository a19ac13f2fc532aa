package com.dalnotia.phonebackup

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

/**
 * Persistent store of user-picked Storage Access Framework paths.
 *
 * Each entry is a URI the app holds a persistable grant on (via
 * [takePersistableUriPermission]) so the read permission survives reboots
 * and across worker runs. We encode the kind (FILE vs TREE) into the
 * stored string so the scanner can route reads correctly without needing
 * to re-derive document-vs-tree from the URI alone.
 *
 * Storage format in SharedPreferences as a StringSet of:
 *   "FILE|<uri>"  — single document
 *   "TREE|<uri>"  — tree root
 *
 * Decoding splits on the first "|", so the URI needs no escaping.
 */
class SelectionStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Persist a directory-tree grant. The URI must be a tree URI returned by
     * ACTION_OPEN_DOCUMENT_TREE so [takePersistableUriPermission] can be
     * called against it. Returns false if the permission grant fails.
     */
    fun addTree(uri: Uri): Boolean = add(uri, SelectionKind.TREE)

    /**
     * Persist a single-document grant. The URI must be a document URI
     * returned by ACTION_OPEN_DOCUMENT (or ACTION_GET_CONTENT). Returns
     * false if the permission grant fails.
     */
    fun addFile(uri: Uri): Boolean = add(uri, SelectionKind.FILE)

    /**
     * Takes the persistable read grant before writing prefs, so a stored entry never lacks a grant
     * it was added with.
     */
    fun add(uri: Uri, kind: SelectionKind): Boolean {
        val granted = runCatching {
            appContext.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        granted.onFailure { Log.w(TAG, "takePersistableUriPermission failed for $uri", it) }
        // On a failed grant nothing is stored and the caller gets false.
        if (granted.isFailure) return false

        val payload = encode(uri, kind)
        // Copied into a LinkedHashSet because the set SharedPreferences returns must not be
        // modified.
        val current = LinkedHashSet(rawEntries())
        // Build the set with the new entry but DO NOT mutate the prefs
        // StringSet returned by getStringSet(...) — SharedPreferences
        // documents that the returned instance must not be modified.
        // We use a computed set instead and let edit().apply()
        // commit it.
        if (current.add(payload)) {
            // Written only when the entry is new; re-adding the same URI and kind still returns
            // true without a write.
            prefs.edit().putStringSet(KEY_SOURCES, current).apply()
        }
        return true
    }

    fun list(): List<SelectedSource> {
        // Entries that fail to decode are skipped silently rather than failing the whole list.
        return rawEntries().mapNotNull { encoded -> decode(encoded) }
    }

    /**
     * Counts raw entries, so an undecodable entry makes this false even when list() is empty.
     */
    fun isEmpty(): Boolean = rawEntries().isEmpty()

    fun remove(uri: Uri) {
        val current = LinkedHashSet(rawEntries())
        // removeAll(predicate) computes the new set in place without
        // touching the prefs-owned StringSet — same reason as add.
        val removed = current.removeAll { encoded ->
            decode(encoded)?.uri == uri
        }
        if (removed) {
            prefs.edit().putStringSet(KEY_SOURCES, current).apply()
            // The grant is released only when something was actually removed.
            releaseGrant(uri)
        }
    }

    fun clear() {
        // Captured before the key is dropped, since afterwards list() would return nothing to
        // release.
        val current = list().map { it.uri }
        // Drop the key wholesale rather than writing an empty set.
        prefs.edit().remove(KEY_SOURCES).apply()
        current.forEach { releaseGrant(it) }
    }

    private fun releaseGrant(uri: Uri) {
        runCatching {
            appContext.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }.onFailure {
            Log.w(TAG, "releasePersistableUriPermission failed for $uri", it)
        }
    }

    /**
     * Falls back to an empty set when the key is absent.
     */
    private fun rawEntries(): Set<String> =
        prefs.getStringSet(KEY_SOURCES, emptySet()) ?: emptySet()

    private fun encode(uri: Uri, kind: SelectionKind): String = "${kind.name}$SEP$uri"

    private fun decode(entry: String): SelectedSource? {
        val idx = entry.indexOf(SEP)
        // Zero or negative index means no separator or an empty kind; both are rejected.
        if (idx <= 0) return null
        // An unknown kind name yields null instead of throwing.
        val kind = runCatching { SelectionKind.valueOf(entry.substring(0, idx)) }.getOrNull() ?: return null
        // Everything after the first separator is the URI, so URIs containing "|" survive intact.
        // Example: "TREE|a|b" gives kind TREE, URI "a|b".
        val uriStr = entry.substring(idx + SEP.length)
        if (uriStr.isBlank()) return null
        return SelectedSource(Uri.parse(uriStr), kind)
    }

    companion object {
        private const val TAG = "SelectionStore"
        private const val PREFS_NAME = "phonebackup_selection"
        private const val KEY_SOURCES = "sources"
        private const val SEP = "|"
    }
}
