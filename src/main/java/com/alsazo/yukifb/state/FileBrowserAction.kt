/*
 * Declares a closed set of browser actions, each carrying only the data its variant declares;
 * since the interface is sealed, a `when` over it can be exhaustive without an else branch.
 * Actions without a payload are data objects, each a single instance, while the rest are data
 * classes compared by value.
 */
package com.alsazo.yukifb.state

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.UnixMetadataPatch

sealed interface FileBrowserAction {
    /**
     * Carries a whole FileEntry rather than an EntryId.
     */
    data class NavigateTo(val directory: FileEntry) : FileBrowserAction
    data object NavigateUp : FileBrowserAction
    data object Refresh : FileBrowserAction
    data object StartSearch : FileBrowserAction
    data class UpdateSearchQuery(val query: String) : FileBrowserAction
    data object StopSearch : FileBrowserAction
    /**
     * Identifies its target by EntryId alone, unlike NavigateTo and Rename, which carry a
     * FileEntry.
     */
    data class ToggleSelection(val entryId: EntryId) : FileBrowserAction
    data object SelectAll : FileBrowserAction
    data object ClearSelection : FileBrowserAction
    data class SetSort(val sort: FileBrowserSort) : FileBrowserAction
    data object ToggleHiddenFiles : FileBrowserAction
    data object CopySelected : FileBrowserAction
    data object MoveSelected : FileBrowserAction
    data object HardLinkSelected : FileBrowserAction
    /** Paste the clipboard. */
    data object Paste : FileBrowserAction
    data object ClearClipboard : FileBrowserAction
    data class CreateFile(val name: String) : FileBrowserAction
    data class CreateDirectory(val name: String) : FileBrowserAction
    /** Create a symbolic link `name` -> `target`. */
    data class CreateSymbolicLink(val name: String, val target: String) : FileBrowserAction
    data class Rename(val entry: FileEntry, val newName: String) : FileBrowserAction
    data object DeleteSelected : FileBrowserAction
    /**
     * Pairs one patch with a list of ids, so a single action can target several entries; nothing
     * here rejects an empty list or duplicate ids.
     */
    data class UpdateMetadata(
        val entryIds: List<EntryId>,
        val patch: UnixMetadataPatch,
    ) : FileBrowserAction

    /** Dismiss the current error. */
    data object ClearError : FileBrowserAction
}
