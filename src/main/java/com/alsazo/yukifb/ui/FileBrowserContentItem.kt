/*
 * Renders one lazy-list row for the entry at a given index. It builds click, long-click and
 * properties handlers bound to that entry, reads selection flags from the shared UI state, and
 * passes everything to FileEntryRow, so the row only has to call its handlers without arguments.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.FileBrowserUiState

internal class FileBrowserContentItem(
    private val items: List<FileEntry>,
    private val entries: List<FileEntry>,
    private val state: FileBrowserUiState,
    private val options: FileBrowserOptions,
    private val onEntryClick: (FileEntry) -> Unit,
    private val onEntryLongClick: (FileEntry) -> Unit,
    private val onEntryProperties: (FileEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Callbacks are remembered per callback and entry so the row is not recomposed needlessly.
        val onClick = remember(onEntryClick, entry) {
            {
                onEntryClick(entry)
            }
        }
        val onLongClick = remember(onEntryLongClick, entry) {
            {
                onEntryLongClick(entry)
            }
        }
        val onProperties = remember(onEntryProperties, entry) {
            {
                onEntryProperties(entry)
            }
        }
        // Position is the index in items, while count comes from entries; a row shows as selected
        // when its id is in selectedIds, and selection is switched off while the state is busy.
        FileEntryRow(
            entry = entry,
            position = index,
            count = entries.size,
            isSelected = state.selectedIds.contains(entry.id),
            isSelectionMode = state.isSelectionMode,
            selectionEnabled = !state.isBusy,
            options = options,
            onClick = onClick,
            onLongClick = onLongClick,
            onProperties = onProperties
        )
    }
}
