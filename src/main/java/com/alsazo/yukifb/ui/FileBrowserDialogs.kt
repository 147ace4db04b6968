/*
 * Compose dialogs for a file browser: one names an entry, one creates a symbolic link, one
 * confirms a deletion, one edits Unix mode and owner, and one shows read-only properties. Each
 * dialog keeps its own text-field state in `remember` and reports back only through its callbacks.
 * The caller decides whether a dialog is shown by composing it or not, because `AlertDialog` stays
 * on screen while it is in composition. The mode dialog parses its fields into a
 * `UnixMetadataPatch`, and a blank field becomes null in that patch. The properties dialog shows
 * either one entry's details or a summary of several entries.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.alsazo.yukifb.R
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.UnixMetadataPatch

/**
 * Single-field name prompt. The field is valid once it has any non-whitespace character, and
 * `onConfirm` receives the trimmed text, so " a.txt " is confirmed as "a.txt".
 */
@Composable
internal fun NameInputDialog(
    title: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    initialValue: String = "",
) {
    // Keyed on `initialValue`, so if the caller passes a different initial value the field resets
    // to it. Otherwise edits survive recomposition.
    var value by remember(initialValue) { mutableStateOf(initialValue) }
    // Whitespace-only input such as "  " trims to empty, which disables the confirm button.
    val isValid = value.trim().isNotEmpty()
    // The error and supporting text appear only when the field is non-empty but invalid. An empty
    // field at open shows no error, while a whitespace-only field does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(value.trim()) },
                enabled = isValid,
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.yukifb_cancel_button)) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.yukifb_name)) },
                isError = value.isNotEmpty() && !isValid,
                supportingText = if (value.isNotEmpty() && !isValid) {
                    { Text(stringResource(R.string.yukifb_invalid_entry_name)) }
                } else {
                    null
                },
                singleLine = true,
            )
        },
    )
}

/**
 * Asks for a link name and a target. The name is trimmed before `onConfirm`, but the target is
 * passed exactly as typed.
 */
@Composable
internal fun SymbolicLinkDialog(
    onDismiss: () -> Unit,
    onConfirm: (name: String, target: String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    // The target only has to be non-empty, so a target made only of spaces still enables the
    // confirm button. The name must have a non-whitespace character.
    val isValid = name.trim().isNotEmpty() && target.isNotEmpty()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.trim(), target) },
                enabled = isValid,
            ) { Text(stringResource(R.string.yukifb_create_symbolic_link)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.yukifb_cancel_button)) } },
        title = { Text(stringResource(R.string.yukifb_create_symbolic_link)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.yukifb_name)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = target,
                    onValueChange = { target = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.yukifb_link_target)) },
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * `count` both selects the plural form and fills the message's number argument, so a count of 3
 * picks the plural "other" form and prints 3.
 */
@Composable
internal fun DeleteConfirmationDialog(
    count: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.yukifb_delete_button)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.yukifb_cancel_button)) } },
        title = { Text(stringResource(R.string.yukifb_confirm_delete_title)) },
        text = { Text(pluralStringResource(R.plurals.yukifb_confirm_delete_message, count, count)) },
    )
}

/**
 * Edits permissions, user ID and group ID for one or more entries. Values typed in become a
 * `UnixMetadataPatch`, and each blank field is sent as null.
 */
@Composable
internal fun UnixMetadataDialog(
    entries: List<FileEntry>,
    onDismiss: () -> Unit,
    onConfirm: (UnixMetadataPatch) -> Unit,
) {
    // `mapNotNull` drops entries without metadata, so comparing sizes below detects whether any
    // entry lacks it.
    val values = entries.mapNotNull { it.unixMetadata }
    // Prefill the fields only when every entry has metadata and all of it matches
    val commonSource = if (values.size == entries.size) {
        // Two entries that both have the same permissions, uid 1000 and gid 1000 prefill all three
        // fields. If they differ only in gid, all three fields start blank. An empty `entries`
        // list also leaves them blank, because `firstOrNull` returns null.
        values.firstOrNull()?.takeIf { metadata ->
            values.all { it.permissions == metadata.permissions && it.uid == metadata.uid && it.gid == metadata.gid }
        }
    } else {
        null
    }
    // `remember` is unkeyed, so the prefill is computed from the entries at first composition.
    // Later changes to `entries` do not reset the fields.
    var permissions by remember { mutableStateOf(commonSource?.let { formatOctalPermissions(it.permissions) }.orEmpty()) }
    var uid by remember { mutableStateOf(commonSource?.uid?.toString().orEmpty()) }
    var gid by remember { mutableStateOf(commonSource?.gid?.toString().orEmpty()) }
    // The text is parsed as base 8, so "755" becomes 493. Input containing 8, 9 or a non-digit
    // parses to null.
    val parsedPermissions = permissions.takeIf { it.isNotBlank() }?.toIntOrNull(8)
    val parsedUid = uid.takeIf { it.isNotBlank() }?.toLongOrNull()
    val parsedGid = gid.takeIf { it.isNotBlank() }?.toLongOrNull()
    // 4095 is octal 7777, which covers the permission bits plus setuid, setgid and sticky. "7777"
    // passes and "10000" (4096) fails. An unparsable value is null, and null is never `in` the
    // range, so it is invalid.
    val validPermissions = permissions.isBlank() || parsedPermissions in 0..4095
    // `&&` binds tighter than `||`. A blank field is valid, and otherwise the field must parse and
    // not be negative, so "-1" is rejected.
    val validUid = uid.isBlank() || parsedUid != null && parsedUid >= 0L
    val validGid = gid.isBlank() || parsedGid != null && parsedGid >= 0L
    // Prefilled values count as changes, so with a matching selection the confirm button is
    // enabled without editing anything.
    val hasChanges = permissions.isNotBlank() || uid.isNotBlank() || gid.isNotBlank()
    val isValid = hasChanges && validPermissions && validUid && validGid

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = isValid,
                onClick = {
                    onConfirm(UnixMetadataPatch(parsedPermissions, parsedUid, parsedGid))
                },
            ) { Text(stringResource(R.string.yukifb_confirm_button)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.yukifb_cancel_button)) } },
        title = { Text(stringResource(R.string.yukifb_change_mode_and_owner)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = permissions,
                    onValueChange = { permissions = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.yukifb_permissions)) },
                    isError = !validPermissions,
                    supportingText = if (!validPermissions) {
                        { Text(stringResource(R.string.yukifb_invalid_octal_permissions)) }
                    } else {
                        null
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The ID fields only turn red when invalid; unlike the permissions field they
                    // have no supporting message.
                    OutlinedTextField(
                        value = uid,
                        onValueChange = { uid = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(stringResource(R.string.yukifb_user_id)) },
                        isError = !validUid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = gid,
                        onValueChange = { gid = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(stringResource(R.string.yukifb_group_id)) },
                        isError = !validGid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            }
        },
    )
}

/**
 * Read-only properties view. The content is capped at 480dp and scrolls vertically. The only
 * button calls `onDismiss`.
 */
@Composable
internal fun PropertiesDialog(
    entries: List<FileEntry>,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.yukifb_done_button)) } },
        title = { Text(stringResource(R.string.yukifb_properties)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Only a list of exactly one entry shows full details. An empty list falls through
                // to the summary, which shows a count of 0 and a size of 0.
                if (entries.size == 1) {
                    EntryProperties(entries.single())
                } else {
                    PropertyRow(
                        stringResource(R.string.yukifb_type),
                        stringResource(R.string.yukifb_multiple_entries),
                    )
                    PropertyRow(
                        pluralStringResource(R.plurals.yukifb_selected_count, entries.size, entries.size),
                        formatFileSize(entries.sumOf { it.size ?: 0L }),
                    )
                }
            }
        },
    )
}

/**
 * Emits one row per known property. Size, modified time, link target and all Unix fields are
 * skipped when null, and the Unix block is skipped entirely when the entry has no metadata.
 */
@Composable
private fun EntryProperties(entry: FileEntry) {
    PropertyRow(stringResource(R.string.yukifb_name), entry.name)
    PropertyRow(
        stringResource(R.string.yukifb_type),
        stringResource(entry.type.resourceId()),
    )
    entry.size?.let {
        PropertyRow(stringResource(R.string.yukifb_size), formatFileSize(it))
    }
    entry.modifiedAtMillis?.let {
        PropertyRow(stringResource(R.string.yukifb_modified), formatModifiedTime(it))
    }
    entry.linkTarget?.let {
        PropertyRow(stringResource(R.string.yukifb_link_target), it)
    }
    entry.unixMetadata?.let { metadata ->
        PropertyRow(
            stringResource(R.string.yukifb_permissions),
            "${formatOctalPermissions(metadata.permissions)} (${formatPermissions(metadata.permissions)})",
        )
        PropertyRow(
            stringResource(R.string.yukifb_owner),
            "${metadata.uid}:${metadata.gid}",
        )
        metadata.inode?.let {
            PropertyRow(stringResource(R.string.yukifb_inode), it.toString())
        }
        metadata.hardLinkCount?.let {
            PropertyRow(stringResource(R.string.yukifb_hard_link_count), it.toString())
        }
        // The device row appears only when both major and minor numbers are present; either one
        // alone shows nothing.
        if (metadata.deviceMajor != null && metadata.deviceMinor != null) {
            PropertyRow(
                stringResource(R.string.yukifb_device),
                "${metadata.deviceMajor}:${metadata.deviceMinor}",
            )
        }
    }
}

/**
 * Puts the label above the value and follows each row with a divider, including the last row in
 * the dialog.
 */
@Composable
private fun PropertyRow(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(label)
        Text(value)
    }
    HorizontalDivider()
}
