/*
 * Shows a full-screen editor for a text file, with line numbers and menus for encoding and line
 * ending. All document state lives in TextFileEditorState, and this composable only reads it or
 * calls its select methods. Close goes through a discard check that may open a confirmation dialog
 * held in local state. In read-only mode the text field refuses edits and the save icon never
 * appears, while the encoding and line-ending menus stay visible.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.alsazo.yukifb.R
import com.alsazo.yukifb.model.TextFileEncoding
import com.alsazo.yukifb.model.TextFileSaveRequest
import com.alsazo.yukifb.model.TextLineEnding
import com.alsazo.yukifb.state.TextFileEditorState
import com.alsazo.yukifb.state.countTextLines
import com.alsazo.yukifb.state.lineNumberText

/**
 * Edits state's text beside its line numbers, with encoding and line-ending choices. Save hands
 * state.createSaveRequest() to onSave; the caller writes it and then calls state.markSaved().
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextFileEditor(
    state: TextFileEditorState,
    onSave: (TextFileSaveRequest) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
) {
    // The dialog flag is local to this editor and is remembered so that it survives recomposition;
    // textFileEditorRequestClose sets it.
    val showDiscardConfirmation = remember { mutableStateOf(false) }
    // A monospace style shared by the numbers and the text keeps each number on the same row as
    // its line.
    val textStyle = MaterialTheme.typography.bodyMedium.copy(
        fontFamily = FontFamily.Monospace,
        color = MaterialTheme.colorScheme.onSurface,
    )
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (readOnly) R.string.yukifb_read_only else R.string.yukifb_text_editor)) },
                navigationIcon = {
                    ActionIcon(
                        Icons.Filled.Close,
                        R.string.yukifb_close,
                        onClick = CloseRequestAction(state.hasUnsavedChanges, readOnly, onClose, showDiscardConfirmation),
                    )
                },
                actions = {
                    MenuAnchor({ TextButton(onClick = it) { Text(state.encoding.displayName) } }) { close ->
                        for (encoding in TextFileEncoding.entries) {
                            // Choosing an encoding, even without touching the text, makes
                            // hasUnsavedChanges true.
                            MenuItem(encoding.displayName, close, encoding == state.encoding) {
                                state.selectEncoding(encoding)
                            }
                        }
                    }
                    val selectLineEnding = LineEndingSelector(state)
                    MenuAnchor({ TextButton(onClick = it) { Text(TextLineEndingNameRef.get(state.lineEnding)) } }) { close ->
                        for (lineEnding in TextLineEnding.entries) {
                            // Line endings use the same menu pattern as encodings, but they are
                            // applied through the selector built just above.
                            MenuItem(TextLineEndingNameRef.get(lineEnding), close, lineEnding == state.lineEnding) {
                                selectLineEnding(lineEnding)
                            }
                        }
                    }
                    if (!readOnly && state.hasUnsavedChanges) {
                        // Save appears only for an editable file with changes, so a clean or
                        // read-only document has no save action.
                        ActionIcon(Icons.Filled.Save, R.string.yukifb_save) { onSave(state.createSaveRequest()) }
                    }
                },
            )
        },
    ) { padding ->
        Row(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
            // The numbers are recounted from the whole text on every recomposition; a trailing
            // line break adds one more, e.g. "a\r\nb\r" counts 3.
            Text(
                lineNumberText(countTextLines(state.textFieldState.text)),
                Modifier.padding(end = 8.dp),
                style = textStyle.copy(color = MaterialTheme.colorScheme.outline),
            )
            // The column and the field scroll together inside one vertical scroll, so the numbers
            // stay beside their lines.
            BasicTextField(state.textFieldState, Modifier.weight(1f), readOnly = readOnly, textStyle = textStyle)
        }
    }
    // Discard clears the flag and then closes; cancel or dismissing only clears the flag and keeps
    // the edits.
    if (showDiscardConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirmation.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDiscardConfirmation.value = false
                    onClose()
                }) { Text(stringResource(R.string.yukifb_discard)) }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirmation.value = false }) {
                    Text(stringResource(R.string.yukifb_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.yukifb_discard_changes)) },
        )
    }
}

/**
 * With unsaved changes in an editable file, asks for the discard confirmation; otherwise closes.
 */
internal fun textFileEditorRequestClose(
    dirty: Boolean,
    readOnly: Boolean,
    onClose: () -> Unit,
    showDiscardConfirmation: MutableState<Boolean>,
) {
    // A read-only editor closes at once even when dirty, since nothing could be saved; e.g.
    // dirty=true with readOnly=true calls onClose.
    if (dirty && !readOnly) showDiscardConfirmation.value = true else onClose()
}
