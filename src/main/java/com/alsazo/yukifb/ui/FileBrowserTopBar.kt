/*
 * Builds the browser's top app bar, along with the small menu and icon helpers that the other
 * browser screens reuse. The title is either the current directory's name or a search field, and
 * the navigation icon switches between stop search, clear selection and navigate up.
 * FileBrowserTopBar provides the state and the action sink through two composition locals around
 * the caller's actions slot. This lets DefaultTopBarActions, placed in that slot, read both with
 * no arguments. Every user choice becomes a FileBrowserAction handed to onAction. MenuAnchor keeps
 * a menu's open flag itself, and MenuItem closes the menu before running its own callback.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.alsazo.yukifb.R
import com.alsazo.yukifb.state.FileBrowserAction
import com.alsazo.yukifb.state.FileBrowserUiState
import com.alsazo.yukifb.state.FileSortDirection
import com.alsazo.yukifb.state.FileSortField

// What FileBrowserTopBar hands to the actions it hosts, so DefaultTopBarActions needs no arguments.
private val LocalFileBrowserState = compositionLocalOf<FileBrowserUiState> {
    // With no default provider, reading these locals outside FileBrowserTopBar's actions slot
    // throws this error instead of showing stale or empty state.
    error("DefaultTopBarActions is shown only inside the FileBrowser top bar")
}
private val LocalFileBrowserActionSink = compositionLocalOf<(FileBrowserAction) -> Unit> {
    error("DefaultTopBarActions is shown only inside the FileBrowser top bar")
}

/**
 * TopAppBar is still marked experimental in Material 3, so the opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FileBrowserTopBar(
    state: FileBrowserUiState,
    onAction: (FileBrowserAction) -> Unit,
    onClose: (() -> Unit)?,
    actions: @Composable RowScope.() -> Unit,
) {
    // One snapshot of search decides the title, the navigation icon and, through
    // DefaultTopBarActions, whether the search icon shows.
    val search = state.search
    TopAppBar(
        title = {
            if (search != null) {
                // The field holds no text of its own; each keystroke is sent as UpdateSearchQuery
                // and comes back as search.query in the next state.
                TextField(
                    value = search.query,
                    onValueChange = { onAction(FileBrowserAction.UpdateSearchQuery(it)) },
                    placeholder = { Text(stringResource(R.string.yukifb_search)) },
                    singleLine = true,
                )
            } else {
                // Long directory names are cut to one line with an ellipsis so the action icons
                // keep their room.
                Text(state.currentDirectory.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        navigationIcon = {
            when {
                // The when gives a fixed precedence: an active search wins over selection mode,
                // and selection mode wins over navigating up.
                search != null -> ActionIcon(Icons.AutoMirrored.Filled.ArrowBack, R.string.yukifb_stop_search) {
                    onAction(FileBrowserAction.StopSearch)
                }
                state.isSelectionMode -> ActionIcon(Icons.Filled.Close, R.string.yukifb_clear_selection) {
                    onAction(FileBrowserAction.ClearSelection)
                }
                else -> ActionIcon(Icons.Filled.ArrowUpward, R.string.yukifb_navigate_up, state.breadcrumbs.size > 1) {
                    onAction(FileBrowserAction.NavigateUp)
                }
            }
        },
        actions = {
            if (state.isSelectionMode) {
                // Select all comes before the caller's actions, and the close icon, when onClose
                // is given, comes after them.
                ActionIcon(Icons.Filled.SelectAll, R.string.yukifb_select_all) { onAction(FileBrowserAction.SelectAll) }
            }
            CompositionLocalProvider(
                LocalFileBrowserState provides state,
                LocalFileBrowserActionSink provides onAction,
            ) { actions() }
            if (onClose != null) ActionIcon(Icons.Filled.Close, R.string.yukifb_close, onClick = onClose)
        },
    )
}

/**
 * Search, refresh, and a menu of sort orders and hidden files, for the browser whose top bar shows it.
 */
@Composable
fun DefaultTopBarActions() {
    // These reads throw unless this composable runs inside FileBrowserTopBar's actions, which
    // provides both locals.
    val state = LocalFileBrowserState.current
    val onAction = LocalFileBrowserActionSink.current
    val sort = state.sort
    // The search icon is hidden while a search runs, since the title has become the search field.
    if (state.search == null) {
        ActionIcon(Icons.Filled.Search, R.string.yukifb_search) { onAction(FileBrowserAction.StartSearch) }
    }
    ActionIcon(Icons.Filled.Refresh, R.string.yukifb_refresh) { onAction(FileBrowserAction.Refresh) }
    MenuAnchor({ ActionIcon(Icons.Filled.MoreVert, R.string.yukifb_more, onClick = it) }) { close ->
        for (field in FileSortField.entries) {
            val label = when (field) {
                FileSortField.NAME -> R.string.yukifb_sort_name
                FileSortField.SIZE -> R.string.yukifb_sort_size
                FileSortField.MODIFIED -> R.string.yukifb_sort_modified
            }
            // The current field gets a check mark; choosing a field keeps the current direction
            // and directoriesFirst through copy.
            MenuItem(stringResource(label), close, sort.field == field) {
                onAction(FileBrowserAction.SetSort(sort.copy(field = field)))
            }
        }
        // Direction is a separate group from field, so e.g. size then descending takes two menu
        // choices.
        for (direction in FileSortDirection.entries) {
            val label = when (direction) {
                FileSortDirection.ASCENDING -> R.string.yukifb_ascending
                FileSortDirection.DESCENDING -> R.string.yukifb_descending
            }
            MenuItem(stringResource(label), close, sort.direction == direction) {
                onAction(FileBrowserAction.SetSort(sort.copy(direction = direction)))
            }
        }
        // This item flips directoriesFirst and is checked while it is on.
        MenuItem(stringResource(R.string.yukifb_directories_first), close, sort.directoriesFirst) {
            onAction(FileBrowserAction.SetSort(sort.copy(directoriesFirst = !sort.directoriesFirst)))
        }
        // Hidden files are toggled by their own action rather than through SetSort, since they are
        // not part of the sort.
        MenuItem(stringResource(R.string.yukifb_show_hidden_files), close, state.showHiddenFiles) {
            onAction(FileBrowserAction.ToggleHiddenFiles)
        }
    }
}

/**
 * label is a string resource id that becomes the icon's content description, so every icon has an
 * accessible name.
 */
@Composable
internal fun ActionIcon(icon: ImageVector, label: Int, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = stringResource(label)) }
}

/**
 * A drop-down menu under its anchor; the anchor gets the opener, the items the closer.
 */
@Composable
internal fun MenuAnchor(
    anchor: @Composable (open: () -> Unit) -> Unit,
    items: @Composable ColumnScope.(close: () -> Unit) -> Unit,
) {
    // remember keeps the open flag across recompositions, separately for each MenuAnchor call
    // site.
    var expanded by remember { mutableStateOf(false) }
    Box {
        anchor { expanded = true }
        // Dismissing, by tapping outside or pressing back, and an item's close both reset the same
        // flag.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) { items { expanded = false } }
    }
}

@Composable
internal fun MenuItem(label: String, close: () -> Unit, checked: Boolean = false, onClick: () -> Unit) {
    // close runs before onClick, so the menu is already collapsing when the item's action fires.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = {
            close()
            onClick()
        },
        trailingIcon = if (checked) {
            { Icon(Icons.Filled.Check, contentDescription = null) }
        } else {
            // With no trailing icon, unchecked items leave no empty space where the check would
            // be.
            null
        },
    )
}
