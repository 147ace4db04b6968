/*
 * Draws a file browser screen from a FileBrowserUiState and turns user gestures into
 * FileBrowserAction values or host callbacks. The controller-based overload only collects the
 * controller's state and forwards to the state-based overload, which does all the work. That
 * overload keeps two pieces of local UI state, the snackbar host and the currently open dialog.
 * Dialogs write their results back as actions and then close themselves. Errors in the state are
 * shown once as a snackbar and then cleared through an action.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.alsazo.yukifb.R
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.FileBrowserAction
import com.alsazo.yukifb.state.FileBrowserController
import com.alsazo.yukifb.state.visibleEntries
import com.alsazo.yukifb.state.FileBrowserUiState

/**
 * Stateful entry point: each new state from the controller recomposes the screen, and every action
 * goes straight to controller.dispatch.
 */
@Composable
public fun FileBrowser(
    controller: FileBrowserController,
    onOpenFile: (FileEntry) -> Unit,
    modifier: Modifier = Modifier,
    onImport: ((FileEntry) -> Unit)? = null,
    onExport: ((FileEntry) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    options: FileBrowserOptions = FileBrowserDefaults.options,
    topBarActions: @Composable RowScope.() -> Unit = { DefaultTopBarActions() },
) {
    val state by controller.state.collectAsState()
    FileBrowser(
        state = state,
        onAction = controller::dispatch,
        onOpenFile = onOpenFile,
        modifier = modifier,
        onImport = onImport,
        onExport = onExport,
        onClose = onClose,
        options = options,
        topBarActions = topBarActions,
    )
}

/**
 * State-based entry point, usable without a controller. The caller owns the state and must apply
 * the actions it receives for the screen to change.
 */
@Composable
public fun FileBrowser(
    state: FileBrowserUiState,
    onAction: (FileBrowserAction) -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    modifier: Modifier = Modifier,
    onImport: ((FileEntry) -> Unit)? = null,
    onExport: ((FileEntry) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    options: FileBrowserOptions = FileBrowserDefaults.options,
    topBarActions: @Composable RowScope.() -> Unit = { DefaultTopBarActions() },
) {
    // Remembered so that a snackbar queued by the error effect survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // At most one dialog is shown at a time. Null means none, and every dialog's dismiss or
    // confirm sets it back to null.
    var dialog by remember { mutableStateOf<BrowserDialog?>(null) }
    // The keys list the state fields the selection is recomputed from. If five entries are visible
    // and two of their ids are in selectedIds, the list holds those two in visible order. Selected
    // ids that are not currently visible are left out.
    val selectedEntries = remember(state.entries, state.search?.results, state.selectedIds, state.sort, state.showHiddenFiles) {
        state.visibleEntries().filter { it.id in state.selectedIds }
    }
    val unknownError = stringResource(R.string.yukifb_unknown_error)
    // Resolved on every composition. The fallback text is used when the error, its cause or the
    // cause's localized message is null.
    val operationError = stringResource(
        R.string.yukifb_operation_failed,
        state.error?.cause?.localizedMessage ?: unknownError,
    )

    // Keyed on the error object, so each new error starts one run and a changed error cancels a
    // pending one. The lambda uses the message resolved in the same composition, so the text
    // matches the error.
    LaunchedEffect(state.error) {
        if (state.error != null) {
            snackbarHostState.showSnackbar(operationError)
            // Sent only after showSnackbar returns, which happens when the snackbar is dismissed
            // or times out. The error stays in state for that long, and the null check makes a
            // rerun on a cleared error do nothing.
            onAction(FileBrowserAction.ClearError)
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            FileBrowserTopBar(
                state = state,
                onAction = onAction,
                onClose = onClose,
                actions = topBarActions,
            )
        },
        bottomBar = {
            if (state.isSelectionMode) {
                // Properties and Metadata receive the selectedEntries list as it was when tapped.
                // Later selection changes do not alter an open dialog.
                SelectionBottomBar(
                    state = state,
                    selectedEntries = selectedEntries,
                    onCopy = { onAction(FileBrowserAction.CopySelected) },
                    onMove = { onAction(FileBrowserAction.MoveSelected) },
                    onDelete = { dialog = BrowserDialog.DeleteSelection },
                    onExport = onExport,
                    onRename = { dialog = BrowserDialog.Rename(it) },
                    onProperties = { dialog = BrowserDialog.Properties(selectedEntries) },
                    onMetadata = { dialog = BrowserDialog.Metadata(selectedEntries) },
                    onHardLink = { onAction(FileBrowserAction.HardLinkSelected) },
                )
            } else if (state.clipboard != null) {
                // Shown only outside selection mode. Paste stays disabled while an operation is
                // busy.
                ClipboardBottomBar(
                    clipboard = state.clipboard,
                    canPaste = !state.isBusy,
                    onPaste = { onAction(FileBrowserAction.Paste) },
                    onClear = { onAction(FileBrowserAction.ClearClipboard) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (state.search == null) {
                // Hidden during a search. It is disabled while busy, loading or selecting, and
                // import is offered only when the host supplied onImport, which receives the
                // current directory.
                CreationButton(
                    capabilities = state.capabilities,
                    canImport = onImport != null,
                    enabled = !state.isBusy && !state.isLoading && !state.isSelectionMode,
                    onCreateFile = { dialog = BrowserDialog.CreateFile },
                    onCreateDirectory = { dialog = BrowserDialog.CreateDirectory },
                    onCreateSymlink = { dialog = BrowserDialog.CreateSymbolicLink },
                    onImport = { onImport?.invoke(state.currentDirectory) },
                )
            }
        },
    ) { contentPadding ->
        FileBrowserContent(
            state = state,
            options = options,
            contentPadding = contentPadding,
            onEntryClick = { entry ->
                when {
                    // Checked first, so in selection mode a tap on a directory toggles it instead
                    // of navigating.
                    state.isSelectionMode -> onAction(FileBrowserAction.ToggleSelection(entry.id))
                    // Non-directories fall through to the host's onOpenFile, so the browser itself
                    // never opens files.
                    entry.isDirectory -> onAction(FileBrowserAction.NavigateTo(entry))
                    else -> onOpenFile(entry)
                }
            },
            onSelect = { entry -> onAction(FileBrowserAction.ToggleSelection(entry.id)) },
            onProperties = { entry -> dialog = BrowserDialog.Properties(listOf(entry)) },
            onOpenLinkTarget = { entry -> onAction(FileBrowserAction.NavigateTo(entry)) },
        )
    }

    // Captured into a local val so the smart cast to Rename, Properties or Metadata holds inside
    // the confirm lambdas, even after dialog is reset.
    when (val current = dialog) {
        BrowserDialog.CreateFile -> NameInputDialog(
            title = stringResource(R.string.yukifb_new_file),
            confirmLabel = stringResource(R.string.yukifb_create),
            onDismiss = { dialog = null },
            onConfirm = { name ->
                onAction(FileBrowserAction.CreateFile(name))
                dialog = null
            },
        )

        BrowserDialog.CreateDirectory -> NameInputDialog(
            title = stringResource(R.string.yukifb_new_directory),
            confirmLabel = stringResource(R.string.yukifb_create),
            onDismiss = { dialog = null },
            onConfirm = { name ->
                onAction(FileBrowserAction.CreateDirectory(name))
                dialog = null
            },
        )

        BrowserDialog.CreateSymbolicLink -> SymbolicLinkDialog(
            onDismiss = { dialog = null },
            onConfirm = { name, target ->
                onAction(FileBrowserAction.CreateSymbolicLink(name, target))
                dialog = null
            },
        )

        // The count is only for the message. DeleteSelected carries no ids, so which entries it
        // deletes depends on how the action is handled.
        BrowserDialog.DeleteSelection -> DeleteConfirmationDialog(
            count = selectedEntries.size,
            onDismiss = { dialog = null },
            onConfirm = {
                onAction(FileBrowserAction.DeleteSelected)
                dialog = null
            },
        )

        is BrowserDialog.Rename -> NameInputDialog(
            title = stringResource(R.string.yukifb_rename),
            confirmLabel = stringResource(R.string.yukifb_rename),
            initialValue = current.entry.name,
            onDismiss = { dialog = null },
            onConfirm = { name ->
                onAction(FileBrowserAction.Rename(current.entry, name))
                dialog = null
            },
        )

        is BrowserDialog.Properties -> PropertiesDialog(
            entries = current.entries,
            onDismiss = { dialog = null },
        )

        is BrowserDialog.Metadata -> UnixMetadataDialog(
            entries = current.entries,
            onDismiss = { dialog = null },
            onConfirm = { patch ->
                onAction(FileBrowserAction.UpdateMetadata(current.entries.map { it.id }, patch))
                dialog = null
            },
        )

        // No dialog is open, so nothing is drawn.
        null -> Unit
    }
}
