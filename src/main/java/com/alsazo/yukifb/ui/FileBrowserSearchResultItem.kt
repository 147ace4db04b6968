/*
 * Renders one search hit in a lazy list by building a FileEntryRow for the result at the given
 * index. Selection marks and the busy flag come from the shared FileBrowserUiState, with selection
 * looked up by entry id. Clicks, long clicks and property requests are forwarded with the whole
 * search result rather than just its entry.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alsazo.yukifb.state.FileBrowserSearchResult
import com.alsazo.yukifb.state.FileBrowserUiState

class FileBrowserSearchResultItem(
    private val items: List<FileBrowserSearchResult>,
    private val results: List<FileBrowserSearchResult>,
    private val state: FileBrowserUiState,
    private val options: FileBrowserOptions,
    private val onEntryClick: (FileBrowserSearchResult) -> Unit,
    private val onEntryLongClick: (FileBrowserSearchResult) -> Unit,
    private val onEntryProperties: (FileBrowserSearchResult) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row is read from items by index, while the count passed to the row below is the size
        // of results.
        val result = items[index]
        val entry = result.entry
        FileEntryRow(
            entry = entry,
            position = index,
            count = results.size,
            isSelected = entry.id in state.selectedIds,
            isSelectionMode = state.isSelectionMode,
            selectionEnabled = !state.isBusy,
            options = options,
            subtitle = displayLocation(result),
            onClick = remember(onEntryClick, result) { { onEntryClick(result) } },
            onLongClick = remember(onEntryLongClick, result) { { onEntryLongClick(result) } },
            onProperties = remember(onEntryProperties, result) { { onEntryProperties(result) } }
        )
    }
}
