/*
 * Entries staged from the selection, paired with the mode that a later paste applies to them.
 */
package com.alsazo.yukifb.state

import com.alsazo.yukifb.model.FileEntry

data class FileBrowserClipboard(
    val entries: List<FileEntry>,
    val mode: ClipboardMode
)
