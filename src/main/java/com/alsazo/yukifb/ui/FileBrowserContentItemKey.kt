/*
 * Adapts a key function of index and entry into an index-only key function for lazy lists.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry

internal class FileBrowserContentItemKey(
    private val items: List<FileEntry>,
    private val key: (Int, FileEntry) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
