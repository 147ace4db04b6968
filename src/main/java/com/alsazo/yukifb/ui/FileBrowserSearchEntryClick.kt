/*
 * Binds one search result to the entry click callback, so a no-argument call passes that result's
 * entry.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.FileBrowserSearchResult

internal class FileBrowserSearchEntryClick(
    private val onEntryClick: (FileEntry) -> Unit,
    private val result: FileBrowserSearchResult
) : () -> Unit {
    override fun invoke() {
        onEntryClick(result.entry)
    }
}
