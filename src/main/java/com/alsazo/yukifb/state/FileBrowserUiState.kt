/*
 * Holds one immutable snapshot of the file browser screen: the current directory, its breadcrumb
 * path, the listed entries, the selection, clipboard, sort and hidden-file setting, loading,
 * operation and error status, backend capabilities and optional search state. Two read-only flags
 * are derived from these fields. The hidden constructor and copy take every field except search
 * and forward to the primary constructor. DeprecationLevel.HIDDEN keeps them out of Kotlin source
 * while they stay in the compiled class.
 */
package com.alsazo.yukifb.state

import com.alsazo.yukifb.backend.FileBrowserCapabilities
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry

data class FileBrowserUiState(
    val currentDirectory: FileEntry,
    val breadcrumbs: List<FileEntry> = listOf(currentDirectory),
    val entries: List<FileEntry> = emptyList(),
    val selectedIds: Set<EntryId> = emptySet(),
    val clipboard: FileBrowserClipboard? = null,
    val sort: FileBrowserSort = FileBrowserSort(),
    val showHiddenFiles: Boolean = true,
    val isLoading: Boolean = false,
    val activeOperation: FileBrowserOperation? = null,
    val error: FileBrowserError? = null,
    val capabilities: FileBrowserCapabilities = FileBrowserCapabilities(),
    val search: FileBrowserSearchState? = null,
) {
    /**
     * Builds a state without search: it delegates with search set to null.
     */
    @Deprecated("Binary compatibility bridge", level = DeprecationLevel.HIDDEN)
    constructor(
        currentDirectory: FileEntry,
        breadcrumbs: List<FileEntry> = listOf(currentDirectory),
        entries: List<FileEntry> = emptyList(),
        selectedIds: Set<EntryId> = emptySet(),
        clipboard: FileBrowserClipboard? = null,
        sort: FileBrowserSort = FileBrowserSort(),
        showHiddenFiles: Boolean = true,
        isLoading: Boolean = false,
        activeOperation: FileBrowserOperation? = null,
        error: FileBrowserError? = null,
        capabilities: FileBrowserCapabilities = FileBrowserCapabilities(),
    ) : this(
        currentDirectory,
        breadcrumbs,
        entries,
        selectedIds,
        clipboard,
        sort,
        showHiddenFiles,
        isLoading,
        activeOperation,
        error,
        capabilities,
        null,
    )

    /**
     * This is true once a single id is selected, and false again only when selectedIds is empty.
     */
    val isSelectionMode: Boolean
        get() = selectedIds.isNotEmpty()

    /**
     * This depends only on activeOperation, so isLoading alone does not make the state busy.
     */
    val isBusy: Boolean
        get() = activeOperation != null

    /**
     * Since this copy has no search parameter, it passes this.search through unchanged.
     */
    @Deprecated("Binary compatibility bridge", level = DeprecationLevel.HIDDEN)
    fun copy(
        currentDirectory: FileEntry = this.currentDirectory,
        breadcrumbs: List<FileEntry> = this.breadcrumbs,
        entries: List<FileEntry> = this.entries,
        selectedIds: Set<EntryId> = this.selectedIds,
        clipboard: FileBrowserClipboard? = this.clipboard,
        sort: FileBrowserSort = this.sort,
        showHiddenFiles: Boolean = this.showHiddenFiles,
        isLoading: Boolean = this.isLoading,
        activeOperation: FileBrowserOperation? = this.activeOperation,
        error: FileBrowserError? = this.error,
        capabilities: FileBrowserCapabilities = this.capabilities,
    ): FileBrowserUiState = FileBrowserUiState(
        currentDirectory,
        breadcrumbs,
        entries,
        selectedIds,
        clipboard,
        sort,
        showHiddenFiles,
        isLoading,
        activeOperation,
        error,
        capabilities,
        search,
    )
}
