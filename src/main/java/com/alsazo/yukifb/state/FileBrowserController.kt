/*
 * Holds the file browser's UI state in one StateFlow and changes it in response to dispatched
 * actions, calling the backend from coroutines in the supplied scope. Directory loads and searches
 * each run as one tracked job, and a newer request cancels the older one. Load and search results
 * are discarded when the current directory or query has changed by the time they arrive. Backend
 * changes go through runMutation, which stops both jobs, runs the call, re-lists the directory,
 * rebuilds breadcrumbs by walking parents and restarts any open search. Construction starts
 * loading the initial directory at once.
 */
package com.alsazo.yukifb.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.alsazo.yukifb.backend.CopyEntriesCapability
import com.alsazo.yukifb.backend.CreateEntryCapability
import com.alsazo.yukifb.backend.DeleteEntriesCapability
import com.alsazo.yukifb.backend.FileBrowserBackend
import com.alsazo.yukifb.backend.FileBrowserCapabilities
import com.alsazo.yukifb.backend.HardLinkCapability
import com.alsazo.yukifb.backend.MoveEntriesCapability
import com.alsazo.yukifb.backend.RenameEntryCapability
import com.alsazo.yukifb.backend.SymbolicLinkCapability
import com.alsazo.yukifb.backend.UnixMetadataCapability
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.UnixMetadataPatch

import java.util.ArrayDeque
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FileBrowserController(
    private val backend: FileBrowserBackend,
    initialDirectory: FileEntry,
    private val scope: CoroutineScope,
) {
    /**
     * Capabilities are computed once here; the action helpers check them, and paste relies on the
     * check made at staging, before casting the backend to the matching capability interface.
     */
    private val _state = MutableStateFlow(
        FileBrowserUiState(
            currentDirectory = initialDirectory,
            capabilities = FileBrowserCapabilities.from(backend),
        ),
    )
    /**
     * At most one load and one search job are tracked; starting a new one cancels the old one, and
     * runMutation cancels both.
     */
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    val state: StateFlow<FileBrowserUiState> = _state.asStateFlow()

    /**
     * Construction itself starts the first listing, so the scope must already be able to run
     * coroutines.
     */
    init {
        refresh()
    }

    /**
     * Single entry point for the UI; sort, clipboard clearing and error clearing are plain state
     * updates, and every other action goes through a helper below.
     */
    fun dispatch(action: FileBrowserAction) {
        when (action) {
            is FileBrowserAction.NavigateTo -> navigateTo(action.directory)
            FileBrowserAction.NavigateUp -> navigateUp()
            FileBrowserAction.Refresh -> refresh()
            FileBrowserAction.StartSearch -> startSearch()
            is FileBrowserAction.UpdateSearchQuery -> updateSearchQuery(action.query)
            FileBrowserAction.StopSearch -> stopSearch()
            is FileBrowserAction.ToggleSelection -> toggleSelection(action.entryId)
            FileBrowserAction.SelectAll -> selectAll()
            FileBrowserAction.ClearSelection -> clearSelection()
            is FileBrowserAction.SetSort -> _state.update { it.copy(sort = action.sort) }
            FileBrowserAction.ToggleHiddenFiles -> toggleHiddenFiles()
            FileBrowserAction.CopySelected -> stageClipboard(ClipboardMode.COPY)
            FileBrowserAction.MoveSelected -> stageClipboard(ClipboardMode.MOVE)
            FileBrowserAction.HardLinkSelected -> stageClipboard(ClipboardMode.HARD_LINK)
            FileBrowserAction.Paste -> paste()
            FileBrowserAction.ClearClipboard -> _state.update { it.copy(clipboard = null) }
            is FileBrowserAction.CreateFile -> createFile(action.name)
            is FileBrowserAction.CreateDirectory -> createDirectory(action.name)
            is FileBrowserAction.CreateSymbolicLink -> createSymbolicLink(
                name = action.name,
                target = action.target,
            )
            is FileBrowserAction.Rename -> rename(
                entry = action.entry,
                newName = action.newName,
            )
            FileBrowserAction.DeleteSelected -> deleteSelected()
            is FileBrowserAction.UpdateMetadata -> updateMetadata(
                entryIds = action.entryIds,
                patch = action.patch,
            )
            FileBrowserAction.ClearError -> _state.update { it.copy(error = null) }
        }
    }

    /**
     * Ignored for non-directories and while busy; breadcrumbs are set at once and replaced by the
     * chain walked up from the backend once loading succeeds.
     */
    private fun navigateTo(directory: FileEntry) {
        if (directory.isDirectory && !_state.value.isBusy) {
            searchJob?.cancel()
            searchJob = null
            // Example: with crumbs [root, a, b], going to a (parent root) keeps [root] and appends
            // a; going to c under b gives [root, a, b, c]; going to an unrelated x gives just [x].
            _state.update {
                it.copy(
                    currentDirectory = directory,
                    // The path so far is kept where it leads to the directory, so Up still works
                    // when the listing fails.
                    breadcrumbs = it.breadcrumbs.takeWhile { crumb -> crumb.id != directory.id }
                        .takeIf { path -> path.lastOrNull()?.id == directory.parentId }.orEmpty() + directory,
                    entries = emptyList(),
                    selectedIds = emptySet(),
                    error = null,
                    search = null,
                )
            }
            // Starts the load for the new directory; the open search was closed above and its job
            // cancelled.
            refresh()
        }
    }

    private fun navigateUp() {
        if (_state.value.isBusy) return
        // Up means the second-to-last breadcrumb; with one crumb or none the index is negative,
        // getOrNull yields null and nothing happens.
        val parentIndex = _state.value.breadcrumbs.lastIndex - 1
        _state.value.breadcrumbs.getOrNull(parentIndex)?.let(::navigateTo)
    }

    private fun refresh() {
        if (_state.value.isBusy) return
        // The directory is captured now, so the job loads it even if state changes before the
        // coroutine runs.
        val directory = _state.value.currentDirectory
        loadJob?.cancel()
        loadJob = scope.launch { loadDirectory(directory) }
    }

    /**
     * Opens an empty search panel; no job runs until a non-blank query arrives through
     * updateSearchQuery.
     */
    private fun startSearch() {
        if (_state.value.isBusy) return
        searchJob?.cancel()
        searchJob = null
        _state.update {
            it.copy(
                selectedIds = emptySet(),
                error = null,
                search = FileBrowserSearchState(),
            )
        }
    }

    private fun updateSearchQuery(query: String) {
        // A query that arrives with no open search, or while busy, is dropped without even
        // updating the text.
        if (_state.value.search == null || _state.value.isBusy) return

        searchJob?.cancel()
        searchJob = null

        // The raw text is stored for display and as the identity checked by updateCurrentSearch,
        // while matching uses the trimmed form; a blank query clears results and starts no job.
        val activeQuery = query.trim()
        _state.update { current ->
            current.copy(
                selectedIds = emptySet(),
                error = current.error?.takeUnless { error ->
                    error.operation == FileBrowserOperation.SEARCH
                },
                search = current.search?.copy(
                    query = query,
                    results = emptyList(),
                    isSearching = activeQuery.isNotEmpty(),
                    scannedDirectoryCount = 0,
                    skippedDirectoryCount = 0,
                    resultLimitReached = false,
                ),
            )
        }
        if (activeQuery.isEmpty()) return

        // The search root is fixed to the directory shown now; later updates apply only while that
        // directory and the raw query are still current.
        val startedDirectory = _state.value.currentDirectory
        // The current breadcrumbs are reused only when they end at the root; otherwise the path
        // starts at the root alone, so result paths can be shorter than the full chain.
        val startedBreadcrumbs = _state.value.breadcrumbs
            .takeIf { it.lastOrNull()?.id == startedDirectory.id }
            ?: listOf(startedDirectory)
        // The hidden-files flag is read after the delay, not when the query was typed.
        searchJob = scope.launch {
            // Debounce: each keystroke cancels the previous job during this delay, so only a query
            // left unchanged for 200 ms reaches the backend.
            delay(SEARCH_DEBOUNCE_MILLIS)
            searchRecursively(
                root = startedDirectory,
                rootBreadcrumbs = startedBreadcrumbs,
                query = query,
                activeQuery = activeQuery,
                showHiddenFiles = _state.value.showHiddenFiles,
            )
        }
    }

    /**
     * Unlike startSearch, closing the search works even while busy; only errors from searching are
     * cleared, others stay.
     */
    private fun stopSearch() {
        searchJob?.cancel()
        searchJob = null
        _state.update {
            it.copy(
                selectedIds = emptySet(),
                error = it.error?.takeUnless { error ->
                    error.operation == FileBrowserOperation.SEARCH
                },
                search = null,
            )
        }
    }

    /**
     * The query is captured before the flag flips and replayed afterwards, so an open search
     * restarts with the new visibility.
     */
    private fun toggleHiddenFiles() {
        val activeQuery = _state.value.search?.query
        _state.update { it.copy(showHiddenFiles = !it.showHiddenFiles) }
        if (activeQuery != null) updateSearchQuery(activeQuery)
    }

    /**
     * Breadth-first walk from root: children of each listed directory are matched by
     * case-insensitive substring, and subdirectories are queued with their breadcrumb path and
     * depth.
     */
    private suspend fun searchRecursively(
        root: FileEntry,
        rootBreadcrumbs: List<FileEntry>,
        query: String,
        activeQuery: String,
        showHiddenFiles: Boolean,
    ) {
        // A FIFO queue (add at the end, removeFirst) walks level by level, so shallower matches
        // come first.
        val directories = ArrayDeque<SearchDirectory>()
        directories.add(
            SearchDirectory(
                directory = root,
                breadcrumbs = rootBreadcrumbs,
                depth = 0,
            ),
        )
        // The visited set keeps a directory id from being listed twice if it turns up again; the
        // root is put in both sets so it is never queued again or reported as its own match.
        val visitedDirectoryIds = hashSetOf(root.id)
        val matchedEntryIds = hashSetOf(root.id)
        val results = mutableListOf<FileBrowserSearchResult>()
        var scannedDirectoryCount = 0
        var skippedDirectoryCount = 0
        // The counts last published, compared after each directory to decide whether a new state
        // emission is needed.
        var publishedResultCount = 0
        var publishedSkippedDirectoryCount = 0
        var resultLimitReached = false

        while (directories.isNotEmpty() && !resultLimitReached) {
            // Suspends between directories so other coroutines get to run and cancellation is
            // noticed even if list does not suspend.
            yield()
            val current = directories.removeFirst()
            val children = try {
                backend.list(current.directory.id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // If the root itself cannot be listed the search ends: searching is switched off
                // and a SEARCH error is set, each only if the same directory and query are still
                // current.
                if (current.directory.id == root.id) {
                    updateCurrentSearch(root.id, query) {
                        it.copy(isSearching = false)
                    }
                    _state.update { state ->
                        if (state.currentDirectory.id == root.id &&
                            state.search?.query == query
                        ) {
                            state.copy(
                                error = FileBrowserError(FileBrowserOperation.SEARCH, error),
                            )
                        } else {
                            state
                        }
                    }
                    return
                }
                // Unreachable subdirectories are counted as skipped; partial results are kept.
                skippedDirectoryCount++
                publishSearchProgress(
                    rootId = root.id,
                    query = query,
                    results = results,
                    scannedDirectoryCount = scannedDirectoryCount,
                    skippedDirectoryCount = skippedDirectoryCount,
                    resultLimitReached = false,
                    isSearching = true,
                )
                // Progress was just published, so the baselines move up to avoid a duplicate
                // emission below.
                publishedResultCount = results.size
                publishedSkippedDirectoryCount = skippedDirectoryCount
                continue
            }

            // Counts only directories that were listed successfully.
            scannedDirectoryCount++
            for ((index, child) in children.withIndex()) {
                // Checks cancellation for each child, since the loop over a long listing would
                // otherwise not suspend.
                currentCoroutineContext().ensureActive()
                // Example: with 300 children, yield runs at indexes 128 and 256.
                if (index > 0 && index % SEARCH_ENTRY_YIELD_INTERVAL == 0) {
                    // Periodically yield while scanning large directories.
                    yield()
                }
                // Hidden names are skipped before the directory check too, so hidden directories
                // are neither matched nor descended into.
                if (!showHiddenFiles && child.name.startsWith('.')) continue

                // matchedEntryIds.add runs only on a name match and returns false for an id
                // already reported, so an entry reached by two paths is listed once.
                if (child.name.contains(activeQuery, ignoreCase = true) &&
                    matchedEntryIds.add(child.id)
                ) {
                    results += FileBrowserSearchResult(
                        entry = child,
                        parentBreadcrumbs = current.breadcrumbs,
                    )
                    // At 1000 results the inner loop stops and the outer condition ends the walk;
                    // directories still queued are dropped.
                    if (results.size >= MAX_SEARCH_RESULTS) {
                        resultLimitReached = true
                        break
                    }
                }

                // Each directory id is queued at most once. The root has depth 0 and children are
                // queued only below depth 256, so directories down to depth 256 are listed. Deeper
                // ones only raise the skipped count, though their names can still match.
                if (child.isDirectory && visitedDirectoryIds.add(child.id)) {
                    if (current.depth < MAX_SEARCH_DEPTH) {
                        directories.add(
                            SearchDirectory(
                                directory = child,
                                breadcrumbs = current.breadcrumbs + child,
                                depth = current.depth + 1,
                            ),
                        )
                    } else {
                        skippedDirectoryCount++
                    }
                }
            }

            // Publishes when results or skips changed, on every 16th scanned directory, or when
            // the limit is hit. Example: five scanned directories with no new hits emit nothing,
            // and the 16th emits.
            val shouldPublish = results.size != publishedResultCount ||
                scannedDirectoryCount % SEARCH_PROGRESS_INTERVAL == 0 ||
                skippedDirectoryCount != publishedSkippedDirectoryCount ||
                resultLimitReached
            // isSearching stays true only while queued directories remain and the limit has not
            // been reached.
            if (shouldPublish) {
                publishSearchProgress(
                    rootId = root.id,
                    query = query,
                    results = results,
                    scannedDirectoryCount = scannedDirectoryCount,
                    skippedDirectoryCount = skippedDirectoryCount,
                    resultLimitReached = resultLimitReached,
                    isSearching = !resultLimitReached && directories.isNotEmpty(),
                )
                publishedResultCount = results.size
                publishedSkippedDirectoryCount = skippedDirectoryCount
            }
        }

        // The final emission clears isSearching, whether the queue emptied or the limit stopped
        // the walk.
        publishSearchProgress(
            rootId = root.id,
            query = query,
            results = results,
            scannedDirectoryCount = scannedDirectoryCount,
            skippedDirectoryCount = skippedDirectoryCount,
            resultLimitReached = resultLimitReached,
            isSearching = false,
        )
    }

    /**
     * toList copies the growing result list, so an emitted state does not change as the walk adds
     * results.
     */
    private fun publishSearchProgress(
        rootId: EntryId,
        query: String,
        results: List<FileBrowserSearchResult>,
        scannedDirectoryCount: Int,
        skippedDirectoryCount: Int,
        resultLimitReached: Boolean,
        isSearching: Boolean,
    ) = updateCurrentSearch(rootId, query) {
        it.copy(
            results = results.toList(),
            isSearching = isSearching,
            scannedDirectoryCount = scannedDirectoryCount,
            skippedDirectoryCount = skippedDirectoryCount,
            resultLimitReached = resultLimitReached,
        )
    }

    /**
     * Applies transform only while the current directory is still rootId and the open search has
     * the same raw query; otherwise the update is discarded, which keeps a stale search from
     * overwriting a newer one.
     */
    private fun updateCurrentSearch(
        rootId: EntryId,
        query: String,
        transform: (FileBrowserSearchState) -> FileBrowserSearchState,
    ) {
        _state.update { current ->
            val currentSearch = current.search
            if (current.currentDirectory.id != rootId ||
                currentSearch == null ||
                currentSearch.query != query
            ) {
                current
            } else {
                current.copy(search = transform(currentSearch))
            }
        }
    }

    /**
     * Lists the directory and rebuilds breadcrumbs before touching state, so entries and path
     * change together in one update.
     */
    private suspend fun loadDirectory(directory: FileEntry) {
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            val entries = backend.list(directory.id)
            val loadedBreadcrumbs = loadBreadcrumbs(directory)
            // If navigation moved elsewhere while these calls ran, the result is dropped and the
            // state is left to the newer load.
            if (_state.value.currentDirectory.id != directory.id) return
            // Ids of the new listing; any selected id not among them is removed below.
            val visibleIds = entries.mapTo(linkedSetOf()) { it.id }
            _state.update {
                it.copy(
                    currentDirectory = directory,
                    breadcrumbs = loadedBreadcrumbs,
                    entries = entries,
                    selectedIds = it.selectedIds.intersect(visibleIds),
                    isLoading = false,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation from refresh or runMutation is rethrown so it does not surface as a
            // LOAD error.
            throw error
        } catch (error: Throwable) {
            // A failure is shown only while this directory is still the current one.
            if (_state.value.currentDirectory.id == directory.id) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = FileBrowserError(FileBrowserOperation.LOAD, error),
                    )
                }
            }
        }
    }

    /**
     * Walks parentId links with backend.stat, collecting the directory and its ancestors
     * child-first, then returns a reversed view running from the topmost ancestor down to the
     * directory. A repeated id fails check with IllegalStateException, which the callers report as
     * a LOAD or mutation error. At most 256 entries are collected, so a deeper tree yields a path
     * that starts below the real root.
     */
    private suspend fun loadBreadcrumbs(directory: FileEntry): List<FileEntry> {
        val reversed = mutableListOf(directory)
        val seen = mutableSetOf(directory.id)
        var parentId = directory.parentId
        while (parentId != null && reversed.size < MAX_BREADCRUMB_DEPTH) {
            check(seen.add(parentId)) { "Backend returned a parent cycle at $parentId" }
            val parent = backend.stat(parentId)
            reversed += parent
            parentId = parent.parentId
        }
        return reversed.asReversed()
    }

    /**
     * add fails when the id is already selected, and the id is then removed, so one call flips
     * membership.
     */
    private fun toggleSelection(entryId: EntryId) {
        _state.update { current ->
            val updated = current.selectedIds.toMutableSet()
            if (!updated.add(entryId)) updated.remove(entryId)
            current.copy(selectedIds = updated)
        }
    }

    /**
     * Replaces any earlier selection with the ids returned by visibleEntries.
     */
    private fun selectAll() {
        _state.update { current ->
            current.copy(selectedIds = current.visibleEntries().mapTo(linkedSetOf()) { it.id })
        }
    }

    private fun clearSelection() = _state.update { it.copy(selectedIds = emptySet()) }

    /**
     * Stages the visible selected entries for a later paste and clears the selection; an
     * unsupported mode or an empty selection leaves state unchanged. Hard links need exactly one
     * non-directory entry.
     */
    private fun stageClipboard(mode: ClipboardMode) {
        val current = _state.value
        val selected = current.visibleEntries().filter { it.id in current.selectedIds }
        val supported = when (mode) {
            ClipboardMode.COPY -> current.capabilities.canCopy
            ClipboardMode.MOVE -> current.capabilities.canMove
            ClipboardMode.HARD_LINK ->
                current.capabilities.canCreateHardLinks && selected.size == 1 && !selected.single().isDirectory
        }
        if (supported && selected.isNotEmpty()) {
            _state.update {
                it.copy(selectedIds = emptySet(), clipboard = FileBrowserClipboard(selected, mode))
            }
        }
    }

    /**
     * The destination is the directory shown at paste time. Copy keeps the clipboard for repeated
     * pastes; move and hard link clear it, but only after the backend call and the reload succeed.
     */
    private fun paste() {
        val current = _state.value
        val clipboard = current.clipboard ?: return
        val destinationId = current.currentDirectory.id
        when (clipboard.mode) {
            ClipboardMode.COPY -> {
                // The capability was checked when the entries were staged, not here.
                runMutation(FileBrowserOperation.COPY) {
                    (backend as CopyEntriesCapability).copy(clipboard.entries.map { it.id }, destinationId)
                }
            }
            ClipboardMode.MOVE -> {
                runMutation(FileBrowserOperation.MOVE, clearClipboard = true) {
                    (backend as MoveEntriesCapability).move(clipboard.entries.map { it.id }, destinationId)
                }
            }
            ClipboardMode.HARD_LINK -> {
                runMutation(FileBrowserOperation.CREATE_LINK, clearClipboard = true) {
                    // single() relies on staging accepting exactly one entry for HARD_LINK; the
                    // link reuses the source's name in the destination.
                    val source = clipboard.entries.single()
                    (backend as HardLinkCapability).createHardLink(destinationId, source.name, source.id)
                }
            }
        }
    }

    /**
     * Names that are blank after trimming, and backends without create support, are ignored
     * without an error.
     */
    private fun createFile(name: String) {
        val clean = name.trim()
        if (clean.isNotEmpty() && _state.value.capabilities.canCreateEntries) {
            val parent = _state.value.currentDirectory.id
            runMutation(FileBrowserOperation.CREATE) {
                (backend as CreateEntryCapability).createFile(parent, clean)
            }
        }
    }

    private fun createDirectory(name: String) {
        val clean = name.trim()
        if (clean.isNotEmpty() && _state.value.capabilities.canCreateEntries) {
            val parent = _state.value.currentDirectory.id
            runMutation(FileBrowserOperation.CREATE) {
                (backend as CreateEntryCapability).createDirectory(parent, clean)
            }
        }
    }

    /**
     * The link name is trimmed but the target is passed exactly as typed, required only to be
     * non-empty.
     */
    private fun createSymbolicLink(name: String, target: String) {
        val clean = name.trim()
        if (
            clean.isNotEmpty() &&
            target.isNotEmpty() &&
            _state.value.capabilities.canCreateSymbolicLinks
        ) {
            val parent = _state.value.currentDirectory.id
            runMutation(FileBrowserOperation.CREATE_LINK) {
                (backend as SymbolicLinkCapability).createSymbolicLink(parent, clean, target)
            }
        }
    }

    /**
     * A name equal to the current one after trimming makes no backend call.
     */
    private fun rename(entry: FileEntry, newName: String) {
        val clean = newName.trim()
        if (clean.isNotEmpty() && clean != entry.name && _state.value.capabilities.canRename) {
            runMutation(FileBrowserOperation.RENAME) {
                (backend as RenameEntryCapability).rename(entry.id, clean)
            }
        }
    }

    private fun deleteSelected() {
        val current = _state.value
        // Only selected entries that are visible are deleted, as the confirmation counts them. The
        // ids are copied before launch so later selection changes do not affect them.
        val ids = current.visibleEntries().filter { it.id in current.selectedIds }.map { it.id }
        if (ids.isNotEmpty() && current.capabilities.canDelete) {
            runMutation(FileBrowserOperation.DELETE, clearSelection = true) {
                (backend as DeleteEntriesCapability).delete(ids)
            }
        }
    }

    /**
     * Entry ids are passed through unfiltered, unlike delete, which acts only on visible selected
     * entries.
     */
    private fun updateMetadata(entryIds: List<EntryId>, patch: UnixMetadataPatch) {
        if (entryIds.isNotEmpty() && _state.value.capabilities.canEditUnixMetadata) {
            runMutation(FileBrowserOperation.UPDATE_METADATA) {
                (backend as UnixMetadataCapability).updateMetadata(entryIds, patch)
            }
        }
    }

    /**
     * Shared path for every backend change: refuses while busy, cancels pending load and search,
     * then in a coroutine marks the operation active, runs block, re-lists the current directory
     * and restarts an open search. Any failure, in the reload too, sets an error tagged with
     * operation and keeps the previous entries.
     */
    private fun runMutation(
        operation: FileBrowserOperation,
        clearSelection: Boolean = false,
        clearClipboard: Boolean = false,
        block: suspend () -> Unit,
    ) {
        if (_state.value.isBusy) return
        // Jobs left running could write listings or results from before the change.
        loadJob?.cancel()
        loadJob = null
        searchJob?.cancel()
        searchJob = null
        scope.launch {
            // The search panel is marked idle while its results are stale; rerunActiveSearch
            // restarts it after success.
            _state.update {
                it.copy(
                    isLoading = false,
                    activeOperation = operation,
                    error = null,
                    search = it.search?.copy(isSearching = false),
                )
            }
            try {
                block()
                // The directory is read after block, so the reload lists whichever directory is
                // current when the change finishes.
                val directory = _state.value.currentDirectory
                val entries = backend.list(directory.id)
                val breadcrumbs = loadBreadcrumbs(directory)
                // Example: with selection {a, b} and b gone from the new listing, the intersect
                // leaves {a}; delete passes clearSelection and empties it.
                _state.update {
                    it.copy(
                        breadcrumbs = breadcrumbs,
                        entries = entries,
                        selectedIds = when {
                            clearSelection -> emptySet()
                            else -> it.selectedIds.intersect(entries.mapTo(linkedSetOf()) { entry -> entry.id })
                        },
                        clipboard = if (clearClipboard) null else it.clipboard,
                        isLoading = false,
                        activeOperation = null,
                    )
                }
                // Restarts an open search with its raw query so the results reflect the change.
                rerunActiveSearch()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // On failure the listing is not refreshed, and the search stays marked idle until
                // it is restarted.
                _state.update {
                    it.copy(
                        isLoading = false,
                        activeOperation = null,
                        error = FileBrowserError(operation, error),
                    )
                }
            }
        }
    }

    /**
     * Does nothing without an open search; otherwise it resets results and, for a non-blank query,
     * schedules a fresh debounced walk.
     */
    private fun rerunActiveSearch() {
        val activeQuery = _state.value.search?.query
        if (activeQuery != null) updateSearchQuery(activeQuery)
    }

    /**
     * Queue item for the walk: breadcrumbs run from the root's path down to directory inclusive,
     * and depth counts levels below the root.
     */
    private data class SearchDirectory(
        val directory: FileEntry,
        val breadcrumbs: List<FileEntry>,
        val depth: Int,
    )

    /**
     * Limits on breadcrumb length, search depth and result count, plus the debounce delay, the
     * emission interval in scanned directories and the yield interval in children.
     */
    private companion object {
        const val MAX_BREADCRUMB_DEPTH = 256
        const val MAX_SEARCH_DEPTH = 256
        const val MAX_SEARCH_RESULTS = 1_000
        const val SEARCH_DEBOUNCE_MILLIS = 200L
        const val SEARCH_PROGRESS_INTERVAL = 16
        const val SEARCH_ENTRY_YIELD_INTERVAL = 128
    }
}

/**
 * Keyed on backend and the initial directory's id, so changing either builds a new controller that
 * loads afresh, while other changes to initialDirectory are ignored. The scope from
 * rememberCoroutineScope is cancelled when this call leaves composition, which stops its jobs.
 */
@Composable
fun rememberFileBrowserController(
    backend: FileBrowserBackend,
    initialDirectory: FileEntry
): FileBrowserController {
    val scope = rememberCoroutineScope()
    return remember(backend, initialDirectory.id) {
        FileBrowserController(backend, initialDirectory, scope)
    }
}
