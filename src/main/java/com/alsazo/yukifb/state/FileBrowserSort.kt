/*
 * Sort settings read by orderFileEntries; the defaults sort ascending by name with directories
 * first.
 */
package com.alsazo.yukifb.state

data class FileBrowserSort(
    val field: FileSortField = FileSortField.NAME,
    val direction: FileSortDirection = FileSortDirection.ASCENDING,
    val directoriesFirst: Boolean = true,
)
