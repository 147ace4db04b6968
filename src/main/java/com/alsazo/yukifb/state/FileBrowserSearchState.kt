/*
 * Holds a search's query, its matches and its progress counters; the defaults describe an idle
 * search with no results.
 */
package com.alsazo.yukifb.state

data class FileBrowserSearchState(
    val query: String = "",
    val results: List<FileBrowserSearchResult> = emptyList(),
    val isSearching: Boolean = false,
    val scannedDirectoryCount: Int = 0,
    val skippedDirectoryCount: Int = 0,
    val resultLimitReached: Boolean = false,
)
