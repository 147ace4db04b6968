/*
 * Binds one search result to the properties callback, so a no-argument call forwards that result's
 * entry.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.FileBrowserSearchResult

internal class FileBrowserSearchEntryProperties(
    private val onEntryProperties: (FileEntry) -> Unit,
    private val result: FileBrowserSearchResult
) : () -> Unit {
    override fun invoke() {
        onEntryProperties(result.entry)
    }
}
