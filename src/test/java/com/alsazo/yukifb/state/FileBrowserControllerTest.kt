/*
 * Checks FileBrowserController against a fake backend whose listings and parents are lambdas.
 * start runs the controller on a StandardTestDispatcher that shares the test scheduler, so
 * advanceUntilIdle drives loads, mutations and searches to completion before each assertion. The
 * tests cover a stale load arriving after navigation, a blocking mutation, a parent cycle at
 * start, the search depth and result limits, and unreadable directories during search.
 */
package com.alsazo.yukifb.state

import com.alsazo.yukifb.backend.CreateEntryCapability
import com.alsazo.yukifb.backend.FileBrowserBackend
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.FileEntryType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The controller's rules over a backend made of lambdas; ids are paths, "/" the root. */
class FileBrowserControllerTest {
    private fun dir(id: String, parent: String? = null) =
        FileEntry(EntryId(id), parent?.let(::EntryId), id.substringAfterLast('/'), FileEntryType.DIRECTORY)

    /**
     * Files carry no parent id; the tests only list them.
     */
    private fun file(id: String) = FileEntry(EntryId(id), null, id.substringAfterLast('/'), FileEntryType.REGULAR_FILE)

    /**
     * The default parent lambda throws, so a test that supplies no parents fails loudly if the
     * controller asks for one.
     */
    private class Backend(
        val children: suspend (String) -> List<FileEntry>,
        val parent: (String) -> FileEntry = { error("no parent") },
    ) : FileBrowserBackend, CreateEntryCapability {
        // Holds every create until the test completes it; the name is recorded before waiting, so
        // a blocked create already appears in created.
        val gate = CompletableDeferred<Unit>()
        val created = mutableListOf<String>()
        override suspend fun stat(entryId: EntryId) = parent(entryId.value)
        override suspend fun list(directoryId: EntryId) = children(directoryId.value)
        override suspend fun createFile(parentId: EntryId, name: String) = create(name)
        override suspend fun createDirectory(parentId: EntryId, name: String) = create(name)
        private suspend fun create(name: String): FileEntry {
            created += name
            gate.await()
            return FileEntry(EntryId("/$name"), null, name, FileEntryType.REGULAR_FILE)
        }
    }

    /**
     * Advancing once here lets the initial load of root finish before a test dispatches anything.
     */
    private fun TestScope.start(backend: Backend, root: FileEntry = dir("/")) =
        FileBrowserController(backend, root, CoroutineScope(StandardTestDispatcher(testScheduler))).also { advanceUntilIdle() }

    private fun TestScope.search(controller: FileBrowserController, query: String): FileBrowserSearchState {
        controller.dispatch(FileBrowserAction.StartSearch)
        controller.dispatch(FileBrowserAction.UpdateSearchQuery(query))
        advanceUntilIdle()
        // The search state is non-null once StartSearch has run.
        return controller.state.value.search!!
    }

    @Test
    fun aLoadThatFinishesAfterNavigationIsDropped() = runTest {
        val gate = CompletableDeferred<Unit>()
        // NonCancellable keeps the listing of /a running after navigation cancels its job, so it
        // still returns, late, once the gate opens.
        val controller = start(Backend({ id ->
            if (id == "/a") withContext(NonCancellable) { gate.await() }
            listOf(file("$id/f"))
        }), dir("/a"))
        controller.dispatch(FileBrowserAction.NavigateTo(dir("/b")))
        advanceUntilIdle()
        gate.complete(Unit)
        advanceUntilIdle()
        // Only /b's listing reached the state; the late result for /a was dropped, and loading
        // ended.
        assertEquals(listOf("/b/f"), controller.state.value.entries.map { it.id.value })
        assertEquals(false, controller.state.value.isLoading)
    }

    @Test
    fun aRunningMutationBlocksOthersAndNavigation() = runTest {
        val backend = Backend({ emptyList() })
        val controller = start(backend)
        // The gated create stays active, so the create and the navigation dispatched next both
        // arrive while it runs.
        controller.dispatch(FileBrowserAction.CreateFile("x"))
        advanceUntilIdle()
        assertEquals(FileBrowserOperation.CREATE, controller.state.value.activeOperation)
        controller.dispatch(FileBrowserAction.CreateDirectory("y"))
        controller.dispatch(FileBrowserAction.NavigateTo(dir("/d")))
        backend.gate.complete(Unit)
        advanceUntilIdle()
        // Neither was queued: y was never created, and the directory is still the root.
        assertEquals(listOf("x"), backend.created)
        assertEquals("/", controller.state.value.currentDirectory.id.value)
        assertNull(controller.state.value.activeOperation)
    }

    @Test
    fun aParentCycleIsALoadError() = runTest {
        // Parents alternate: /c's parent is /p, /p's is /q, and /q's is /p again, so walking up
        // from /c never reaches a root.
        val controller = start(Backend({ emptyList() }, { id -> dir(id, if (id == "/p") "/q" else "/p") }), dir("/c", "/p"))
        val error = controller.state.value.error!!
        assertEquals(FileBrowserOperation.LOAD, error.operation)
        assertTrue(error.cause.message!!.contains("parent cycle"))
    }

    @Test
    fun searchStopsAtTheDepthAndResultLimits() = runTest {
        // Every directory holds one subdirectory, an endless chain; the counts pin where the depth
        // limit stops: 257 directories scanned and the next one skipped.
        val deep = search(start(Backend({ id -> listOf(dir("$id/d")) })), "zzz")
        assertEquals(257, deep.scannedDirectoryCount)
        assertEquals(1, deep.skippedDirectoryCount)
        // 1001 files named f0 to f1000 all match F, so matching ignores case; results stop at
        // 1000, with the limit flag set and the search finished.
        val wide = search(start(Backend({ id -> List(1001) { file("$id/f$it") } })), "F")
        assertEquals(1000, wide.results.size)
        assertTrue(wide.resultLimitReached && !wide.isSearching)
    }

    @Test
    fun unreadableSubdirectoriesAreSkippedButAnUnreadableRootFails() = runTest {
        val controller = start(Backend({ id ->
            when (id) {
                "/" -> listOf(dir("/bad"), dir("/ok"))
                "/ok" -> listOf(file("/ok/hit"))
                else -> error("unreadable")
            }
        }))
        val found = search(controller, "hit")
        assertEquals(listOf("hit"), found.results.map { it.entry.name })
        assertEquals(1, found.skippedDirectoryCount)
        // Dropping the first breadcrumb, the root, leaves the one directory between root and the
        // hit.
        assertEquals(listOf("ok"), found.results.single().parentBreadcrumbs.drop(1).map { it.name })
        controller.dispatch(FileBrowserAction.NavigateTo(dir("/bad")))
        advanceUntilIdle()
        // From /bad the starting directory itself is unreadable, so the search ends in an error
        // instead of a skip.
        search(controller, "x")
        assertEquals(FileBrowserOperation.SEARCH, controller.state.value.error!!.operation)
    }
}
