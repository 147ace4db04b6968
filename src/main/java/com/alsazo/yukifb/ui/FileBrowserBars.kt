/*
 * Draws the two bottom bars and the creation button that sit around the file listing. While
 * entries are selected, SelectionBottomBar shows their count, with copy, move and delete icons
 * beside an overflow menu. While a clipboard is held, ClipboardBottomBar shows what it holds and
 * offers clear and paste. CreationButton shows a floating button whose menu lists what can be made
 * or imported here. Each item appears only when the backend's capabilities or a non-null callback
 * allow it, and each choice is handed back to the caller through a callback.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alsazo.yukifb.R
import com.alsazo.yukifb.backend.FileBrowserCapabilities
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.ClipboardMode
import com.alsazo.yukifb.state.FileBrowserClipboard
import com.alsazo.yukifb.state.FileBrowserUiState

/**
 * The count of selected entries and the actions that the backend's capabilities allow for them.
 */
@Composable
internal fun SelectionBottomBar(
    state: FileBrowserUiState,
    selectedEntries: List<FileEntry>,
    onCopy: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onExport: ((FileEntry) -> Unit)?,
    onRename: (FileEntry) -> Unit,
    onProperties: () -> Unit,
    onMetadata: () -> Unit,
    onHardLink: () -> Unit,
) {
    // Capabilities decide which actions exist at all; the selection itself only narrows the menu
    // items that need one entry.
    val capabilities = state.capabilities
    // Non-null only when exactly one entry is selected, so rename, hard link and export vanish for
    // zero or two or more entries.
    val single = selectedEntries.singleOrNull()
    // A busy browser greys out the three direct icons; the overflow menu's items take no enabled
    // flag.
    val enabled = !state.isBusy
    BottomAppBar {
        // The size is passed twice: once to pick the plural form and once as the number filled
        // into the text.
        Text(
            pluralStringResource(R.plurals.yukifb_selected_count, selectedEntries.size, selectedEntries.size),
            Modifier.weight(1f).padding(start = 16.dp),
        )
        // The icons are tested in copy, move, delete order, so that is their left-to-right order
        // after the count.
        if (capabilities.canCopy) ActionIcon(Icons.Filled.ContentCopy, R.string.yukifb_copy, enabled, onCopy)
        if (capabilities.canMove) ActionIcon(Icons.AutoMirrored.Filled.DriveFileMove, R.string.yukifb_move, enabled, onMove)
        if (capabilities.canDelete) ActionIcon(Icons.Filled.Delete, R.string.yukifb_delete_button, enabled, onDelete)
        // MenuAnchor hands the opener to the icon as it, and hands close to the items so that each
        // choice collapses the menu.
        MenuAnchor({ ActionIcon(Icons.Filled.MoreVert, R.string.yukifb_selection_actions, onClick = it) }) { close ->
            if (single != null && capabilities.canRename) {
                // single is captured here, so the callback gets the one selected entry rather than
                // the whole list.
                MenuItem(stringResource(R.string.yukifb_rename), close) { onRename(single) }
            }
            // A hard link needs one entry that is not a directory; selecting a single folder hides
            // this item even when the backend supports links.
            if (single != null && !single.isDirectory && capabilities.canCreateHardLinks) {
                MenuItem(stringResource(R.string.yukifb_hard_link), close, onClick = onHardLink)
            }
            // Properties is the one item with no condition, so the overflow menu is never empty.
            MenuItem(stringResource(R.string.yukifb_properties), close, onClick = onProperties)
            // Changing mode and owner depends only on the capability, so it is offered for any
            // number of selected entries.
            if (capabilities.canEditUnixMetadata) {
                MenuItem(stringResource(R.string.yukifb_change_mode_and_owner), close, onClick = onMetadata)
            }
            // Export needs both a single entry and a caller-supplied handler; passing null for
            // onExport removes the item entirely.
            if (single != null && onExport != null) {
                MenuItem(stringResource(R.string.yukifb_export), close) { onExport(single) }
            }
        }
    }
}

/**
 * Shows how many entries the clipboard holds and in which mode, with buttons to clear it or to
 * paste into the current directory.
 */
@Composable
internal fun ClipboardBottomBar(
    clipboard: FileBrowserClipboard,
    canPaste: Boolean,
    onPaste: () -> Unit,
    onClear: () -> Unit,
) {
    // The when is exhaustive over ClipboardMode, so a new mode will not compile until it gets a
    // plural label here.
    val label = when (clipboard.mode) {
        ClipboardMode.COPY -> R.plurals.yukifb_clipboard_copy
        ClipboardMode.MOVE -> R.plurals.yukifb_clipboard_move
        ClipboardMode.HARD_LINK -> R.plurals.yukifb_clipboard_hard_link
    }
    // As with the selection bar, the count both chooses the plural form and fills the text, e.g. 3
    // entries gives the plural form with 3 in it.
    BottomAppBar {
        Text(
            pluralStringResource(label, clipboard.entries.size, clipboard.entries.size),
            Modifier.weight(1f).padding(start = 16.dp),
        )
        // Clear is always enabled, so a clipboard can be dropped even when pasting here is not
        // allowed.
        TextButton(onClick = onClear) { Text(stringResource(R.string.yukifb_clear_clipboard)) }
        // canPaste comes from the caller; this bar does not check the clipboard against the
        // current directory itself.
        TextButton(onClick = onPaste, enabled = canPaste) { Text(stringResource(R.string.yukifb_paste)) }
    }
}

/**
 * The floating button's menu: what the capabilities allow to create here, and import when offered.
 */
@Composable
internal fun CreationButton(
    capabilities: FileBrowserCapabilities,
    canImport: Boolean,
    enabled: Boolean,
    onCreateFile: () -> Unit,
    onCreateDirectory: () -> Unit,
    onCreateSymlink: () -> Unit,
    onImport: () -> Unit,
) {
    // The button disappears entirely, not just disabled, when enabled is false or when none of the
    // three sources offers an item; e.g. no create capability, no symlinks and no import means no
    // button.
    if (!enabled || !(capabilities.canCreateEntries || capabilities.canCreateSymbolicLinks || canImport)) return
    MenuAnchor({ open ->
        FloatingActionButton(onClick = open) { Icon(Icons.Filled.Add, stringResource(R.string.yukifb_create)) }
    }) { close ->
        if (capabilities.canCreateEntries) {
            // New file and new directory share one capability, so they always appear or vanish
            // together.
            MenuItem(stringResource(R.string.yukifb_new_file), close, onClick = onCreateFile)
            MenuItem(stringResource(R.string.yukifb_new_directory), close, onClick = onCreateDirectory)
        }
        if (capabilities.canCreateSymbolicLinks) {
            MenuItem(stringResource(R.string.yukifb_create_symbolic_link), close, onClick = onCreateSymlink)
        }
        // Import sits last and depends only on canImport, not on the backend's capabilities.
        if (canImport) MenuItem(stringResource(R.string.yukifb_import), close, onClick = onImport)
    }
}
