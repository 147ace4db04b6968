/*
 * Supplies a content type for each lazy-list index; every index yields null.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry

internal class FileBrowserContentItemType(private val items: List<FileEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept only for its bounds check, and its value is discarded.
        items[index]
        // Entries share no content type.
        return null
    }
}
