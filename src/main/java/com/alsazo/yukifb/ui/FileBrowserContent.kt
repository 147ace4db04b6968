/*
 * Lays out the body of the browser: an optional row of breadcrumbs, a progress bar, a search
 * status line, an empty-state message, and a lazy list of rows. It works in one of two modes
 * chosen by state.search: with no search it lists state.visibleEntries(), and during a search it
 * lists state.visibleSearchResults(). Each row is a FileEntryRow that reports clicks, long clicks
 * and property requests through the callbacks passed in. Icons for rows come from the options'
 * resolver, mapped to vector images by the FileIconType extension at the end.
 */
package com.alsazo.yukifb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsazo.yukifb.R
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.FileBrowserSearchResult
import com.alsazo.yukifb.state.FileBrowserUiState
import com.alsazo.yukifb.state.visibleEntries
import com.alsazo.yukifb.state.visibleSearchResults

/**
 * Breadcrumbs, progress, search status and the rows of the listing or of the search results.
 * A breadcrumb click opens that directory through onOpenLinkTarget.
 */
@Composable
internal fun FileBrowserContent(
    state: FileBrowserUiState,
    options: FileBrowserOptions,
    contentPadding: PaddingValues,
    onEntryClick: (FileEntry) -> Unit,
    onSelect: (FileEntry) -> Unit,
    onProperties: (FileEntry) -> Unit,
    onOpenLinkTarget: (FileEntry) -> Unit,
) {
    // Read once, so every branch below agrees on whether a search is active.
    val search = state.search
    val entries = state.visibleEntries()
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        // Breadcrumbs are hidden during a search even when options ask for them, since results
        // come from many directories.
        if (options.showBreadcrumbs && search == null) {
            // The row scrolls sideways so that a deep path stays reachable instead of being cut
            // off.
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                state.breadcrumbs.forEachIndexed { index, directory ->
                    if (index > 0) Text("/")
                    // Only the last crumb, the current directory, is disabled; e.g. crumbs [/,
                    // sdcard, Music] leave / and sdcard clickable and Music inert.
                    TextButton(onClick = { onOpenLinkTarget(directory) }, enabled = index < state.breadcrumbs.lastIndex) {
                        Text(directory.name)
                    }
                }
            }
        }
        // A single bar covers three causes: loading a directory, a running operation, and an
        // active scan.
        if (state.isLoading || state.isBusy || search?.isSearching == true) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (search != null) {
            // Each takeIf yields null when its flag is off, and listOfNotNull drops those, so the
            // directory counts are always present and the other two parts come and go.
            val status = listOfNotNull(
                stringResource(R.string.yukifb_searching).takeIf { search.isSearching },
                stringResource(R.string.yukifb_search_status, search.scannedDirectoryCount, search.skippedDirectoryCount),
                stringResource(R.string.yukifb_result_limit_reached).takeIf { search.resultLimitReached },
            )
            // E.g. while searching with the limit hit, the line reads searching, the counts and
            // the limit notice, joined by middle dots.
            Text(status.joinToString(" · "), Modifier.padding(16.dp, 4.dp), style = MaterialTheme.typography.bodySmall)
        }
        // Picks the empty-state message, or null for none, in the order below; the first matching
        // case wins.
        val empty = when {
            // Any visible entry, or a load still running, suppresses the message so that it does
            // not flash before the listing arrives.
            entries.isNotEmpty() || state.isLoading -> null
            search == null -> R.string.yukifb_empty_directory
            // "No results" appears only once a non-blank query has finished scanning; a blank
            // query or a running scan shows nothing.
            search.query.isNotBlank() && !search.isSearching -> R.string.yukifb_no_results
            else -> null
        }
        if (empty != null) Text(stringResource(empty), Modifier.padding(16.dp))
        // The list is always composed, even when empty, so the message above and an empty list can
        // show together.
        LazyColumn(Modifier.fillMaxSize()) {
            if (search != null) {
                // Results are recomputed from state on each recomposition of the list content
                // rather than cached here.
                val results = state.visibleSearchResults()
                // One item renderer is built for the whole result list and is then called once per
                // index by items below.
                val item = FileBrowserSearchResultItem(
                    items = results,
                    results = results,
                    state = state,
                    options = options,
                    onEntryClick = { FileBrowserSearchEntryClick(onEntryClick, it)() },
                    onEntryLongClick = { FileBrowserSearchEntryLongClick(onSelect, it)() },
                    onEntryProperties = { FileBrowserSearchEntryProperties(onProperties, it)() },
                )
                // Keys are each entry's id value; Compose's lazy lists require keys to be unique,
                // so two results with the same id in one list would fail.
                items(
                    count = results.size,
                    key = SearchResultsItemKey(results) { _, result -> result.entry.id.value },
                    contentType = SearchResultsItemType(results),
                ) { item(this, it) }
            } else {
                // The listing mode mirrors the search branch, with entries in place of results and
                // the row callbacks passed straight through.
                val item = FileBrowserContentItem(entries, entries, state, options, onEntryClick, onSelect, onProperties)
                // As with search, keys are entry id values, so ids must be unique within one
                // directory's visible entries.
                items(
                    count = entries.size,
                    key = FileBrowserContentItemKey(entries) { _, entry -> entry.id.value },
                    contentType = FileBrowserContentItemType(entries),
                ) { item(this, it) }
            }
        }
    }
}

/**
 * One entry: its icon, name, an optional subtitle and the details that options ask for. A long
 * click selects it while selectionEnabled; a divider follows every row but the last of count.
 */
@Composable
internal fun FileEntryRow(
    entry: FileEntry,
    position: Int,
    count: Int,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    selectionEnabled: Boolean,
    options: FileBrowserOptions,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onProperties: () -> Unit,
    subtitle: String? = null,
) {
    // Each detail is kept only when present and switched on in options; for example, a directory
    // never shows a size even when one is known.
    val details = listOfNotNull(
        entry.size?.takeIf { options.showFileSize && !entry.isDirectory }?.let(::formatFileSize),
        entry.modifiedAtMillis?.takeIf { options.showModifiedTime }?.let(::formatModifiedTime),
        entry.unixMetadata?.takeIf { options.showUnixMetadata }
            ?.let { "${formatPermissions(it.permissions)} ${it.uid}:${it.gid}" },
        entry.linkTarget?.let { "→ $it" },
    )
    // The row is tappable across its full width, and the minimum height comes from options so
    // callers can make rows denser or taller.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = options.rowMinHeight)
            .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick.takeIf { selectionEnabled }, onClick = onClick)
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected row swaps its type icon for a check mark, so that the icon itself signals
        // selection.
        Icon(if (isSelected) Icons.Filled.CheckCircle else options.fileIconResolver(entry).icon(), contentDescription = null)
        // weight(1f) lets the text column take the width left over after the icon and the info
        // button.
        Column(Modifier.weight(1f).padding(16.dp, 4.dp)) {
            Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Details share one line separated by two spaces, e.g. size and time read "1.5 KiB
            // <time>".
            if (details.isNotEmpty()) Text(details.joinToString("  "), style = MaterialTheme.typography.bodySmall)
        }
        // The info button is hidden in selection mode, so taps on a row there are left to onClick.
        if (!isSelectionMode) ActionIcon(Icons.Outlined.Info, R.string.yukifb_properties, onClick = onProperties)
    }
    // E.g. with count 3, rows at positions 0 and 1 get a divider and row 2 does not.
    if (position < count - 1) HorizontalDivider()
}

/**
 * Where a search hit lies: the names of its parent directories from the search's root down.
 */
internal fun displayLocation(result: FileBrowserSearchResult): String =
    result.parentBreadcrumbs.joinToString("/") { it.name }

/**
 * The when is exhaustive over FileIconType, so adding a type requires choosing its icon here.
 */
private fun FileIconType.icon(): ImageVector = when (this) {
    FileIconType.DIRECTORY -> Icons.Filled.Folder
    FileIconType.SYMBOLIC_LINK -> Icons.Filled.Link
    FileIconType.SPECIAL_FILE -> Icons.Filled.Memory
    FileIconType.GENERIC_FILE -> Icons.AutoMirrored.Filled.InsertDriveFile
    FileIconType.TEXT -> Icons.Filled.Description
    FileIconType.IMAGE -> Icons.Filled.Image
    FileIconType.AUDIO -> Icons.Filled.AudioFile
    FileIconType.VIDEO -> Icons.Filled.VideoFile
    FileIconType.ARCHIVE -> Icons.Filled.FolderZip
    FileIconType.PDF -> Icons.Filled.PictureAsPdf
    FileIconType.ANDROID_PACKAGE -> Icons.Filled.Android
}
