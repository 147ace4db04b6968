/*
 * Lists the dialog kinds as cases of a sealed interface, so a `when` over it must cover all seven;
 * the object cases carry no data.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry

internal sealed interface BrowserDialog {
    data object CreateFile : BrowserDialog

    data object CreateDirectory : BrowserDialog

    data object CreateSymbolicLink : BrowserDialog

    data object DeleteSelection : BrowserDialog

    /**
     * Holds a single entry, unlike the two cases below, which take a list.
     */
    data class Rename(
        val entry: FileEntry,
    ) : BrowserDialog

    data class Properties(
        val entries: List<FileEntry>,
    ) : BrowserDialog

    data class Metadata(
        val entries: List<FileEntry>,
    ) : BrowserDialog
}
