/*
 * Binds one search result to the long-click callback, so a no-argument call forwards that result's
 * entry.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.FileBrowserSearchResult

internal class FileBrowserSearchEntryLongClick(
    private val onEntryLongClick: (FileEntry) -> Unit,
    private val result: FileBrowserSearchResult
) : () -> Unit {
    override fun invoke() {
        onEntryLongClick(result.entry)
    }
}
