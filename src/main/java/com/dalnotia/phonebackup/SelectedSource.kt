/*
 * Pairs a picked URI with its kind; SelectionStore.list decodes its stored entries into these.
 */
package com.dalnotia.phonebackup

import android.net.Uri

data class SelectedSource(
    val uri: Uri,
    val kind: SelectionKind
)
