/*
 * Pairs a found entry with its list of parent breadcrumb entries.
 */
package com.alsazo.yukifb.state

import com.alsazo.yukifb.model.FileEntry

data class FileBrowserSearchResult(
    val entry: FileEntry,
    val parentBreadcrumbs: List<FileEntry>,
)
