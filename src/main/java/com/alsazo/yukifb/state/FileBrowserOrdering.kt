/*
 * Filters and sorts file entries for display, and applies the same order to search results while a
 * search is active. orderFileEntries turns the sort settings into one comparator. The two
 * extension functions pass it either the current state's entries or its search hits.
 */
package com.alsazo.yukifb.state

import com.alsazo.yukifb.model.FileEntry
import java.util.Locale

fun orderFileEntries(
    entries: List<FileEntry>,
    sort: FileBrowserSort,
    showHiddenFiles: Boolean,
): List<FileEntry> {
    val visible = if (showHiddenFiles) {
        entries
    } else {
        // Names starting with a dot count as hidden and are dropped before sorting.
        entries.filterNot { it.name.startsWith('.') }
    }
    val byLowerName = compareBy<FileEntry> { it.name.lowercase(Locale.ROOT) }
    val fieldComparator = when (sort.field) {
        // Compares case-insensitively first, then by the exact name, so "a" and "A" keep a fixed
        // order.
        FileSortField.NAME -> byLowerName.thenBy { it.name }
        // A missing size or time becomes Long.MIN_VALUE, so it sorts first when ascending and last
        // when descending.
        FileSortField.SIZE -> compareBy<FileEntry> { it.size ?: Long.MIN_VALUE }
            .then(byLowerName)

        FileSortField.MODIFIED -> compareBy<FileEntry> { it.modifiedAtMillis ?: Long.MIN_VALUE }
            .then(byLowerName)
    }
    val directed = if (sort.direction == FileSortDirection.ASCENDING) {
        fieldComparator
    } else {
        // Swapping the arguments reverses the whole comparator, including the name tie-breaks.
        Comparator<FileEntry> { left, right -> fieldComparator.compare(right, left) }
    }
    val ordered = if (sort.directoriesFirst) {
        // True sorts before false. This key sits outside the reversal, so directories stay first
        // in either direction.
        compareByDescending<FileEntry> { it.isDirectory }.then(directed)
    } else {
        directed
    }
    return visible.sortedWith(ordered)
}

fun FileBrowserUiState.visibleEntries(): List<FileEntry> =
    orderFileEntries(
        entries = search?.results?.map { it.entry } ?: entries,
        sort = sort,
        showHiddenFiles = showHiddenFiles,
    )

fun FileBrowserUiState.visibleSearchResults(): List<FileBrowserSearchResult> {
    val results = search?.results.orEmpty()
    if (results.isEmpty()) return emptyList()
    val byId = results.associateBy { it.entry.id }
    // Walking visibleEntries carries its hidden-file filter and its order over to the full
    // results, matched by entry id.
    return visibleEntries().mapNotNull { byId[it.id] }
}
