/*
 * Works the browser's user-facing jobs through the FileBrowser composable on a real temporary
 * folder. show writes the given paths, stats the root through the backend, and composes the
 * browser with a remembered controller. The helpers then find nodes by text, content description
 * or click action, and compare on-screen order by vertical position. Assertions check both what
 * the screen shows and what ends up on disk. The optional hooks append to calls, so a test can
 * check which entries each caller callback received.
 */
package com.alsazo.yukifb.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.alsazo.yukifb.backend.FileBrowserBackend
import com.alsazo.yukifb.example.LocalFileBackend
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.state.rememberFileBrowserController
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browser jobs 1 to 14 through FileBrowser over the example's LocalFileBackend, as a user works them. */
@RunWith(RobolectricTestRunner::class)
class FileBrowserJobsTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so the rule's folder is read only inside a test, after the rule has created it.
     */
    private val root get() = folder.root
    private val calls = mutableListOf<String>()

    /**
     * A path ending in / becomes a directory; any other path becomes a file whose text is its own
     * path, so its size equals the path's length: a/inner.txt is 11 bytes, .h is 2, and small is
     * 5.
     */
    private fun show(
        vararg paths: String,
        backend: FileBrowserBackend = LocalFileBackend(root.toPath()),
        hooks: Boolean = false,
    ) {
        for (path in paths) {
            val file = File(root, path.trimEnd('/'))
            file.parentFile.mkdirs()
            if (path.endsWith("/")) file.mkdir() else file.writeText(path)
        }
        // The controller needs a root entry up front, so the root is read with a blocking call
        // before composing.
        val top = runBlocking { backend.stat(EntryId(root.path)) }
        rule.setContent {
            MaterialTheme {
                FileBrowser(
                    rememberFileBrowserController(backend, top),
                    onOpenFile = { calls += "open ${it.name}" },
                    onImport = { entry: FileEntry -> calls += "import ${entry.name}" }.takeIf { hooks },
                    onExport = { entry: FileEntry -> calls += "export ${entry.name}" }.takeIf { hooks },
                    onClose = { calls += "close" }.takeIf { hooks },
                )
            }
        }
    }

    private fun node(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring)
    private fun click(text: String) = node(text).performClick()
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun icon(label: String) = rule.onNodeWithContentDescription(label).performClick()
    /**
     * Opens the menu behind the icon named label, then clicks the item by its text.
     */
    private fun menu(item: String, label: String = "More") = icon(label).also { click(item) }
    private fun select(vararg names: String) {
        // A long click starts selection with the first name; later clicks add the rest.
        node(names.first()).performTouchInput { longClick() }
        names.drop(1).forEach(::click)
    }
    /**
     * Passes when no node contains the text at all; fetchSemanticsNodes returns an empty list
     * instead of failing.
     */
    private fun gone(text: String) = assertTrue(rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty())
    /**
     * Passes when sorting the names by their nodes' y position leaves them in the given order, top
     * to bottom.
     */
    private fun order(vararg names: String) = assertEquals(
        names.toList(),
        names.sortedBy { node(it).fetchSemanticsNode().positionInRoot.y },
    )
    private fun inRoot(name: String) = File(root, name)

    @Test
    fun browseOpensDirectoriesGoesUpRefreshesAndShowsEmpty() {
        show("a/inner.txt", "b.txt", "e/")
        node("b.txt").assertExists()
        gone("inner.txt")
        click("a")
        node("inner.txt").assertExists()
        // inner.txt holds its own path, 11 bytes, shown beside its mode.
        node("11 B  rw-r--r--", substring = true).assertExists()
        click(root.name) // breadcrumb
        node("b.txt").assertExists()
        click("e")
        node("This directory is empty").assertExists()
        icon("Up")
        // Written behind the browser's back, so it appears only after Refresh.
        inRoot("c.txt").writeText("c")
        icon("Refresh")
        node("c.txt").assertExists()
    }

    @Test
    fun sortsAndHidesDotFiles() {
        show("d/", ".h", "small", "big-file-with-the-longest-text")
        // The default order puts directories first, then names ascending, with .h before b because
        // . sorts before letters.
        order("d", ".h", "big-file-with-the-longest-text", "small")
        menu("Sort by size")
        // By size: .h has 2 bytes, small 5, and the long name 30; d stays first as a directory.
        order("d", ".h", "small", "big-file-with-the-longest-text")
        menu("Descending")
        order("d", "big-file-with-the-longest-text", "small", ".h")
        menu("Directories first")
        menu("Sort by name")
        // With directories first turned off and descending still on, names run small, d,
        // big-file-with-the-longest-text, .h.
        order("small", "d", "big-file-with-the-longest-text", ".h")
        menu("Show hidden files")
        // Hidden files were shown, so this toggle hides .h.
        gone(".h")
    }

    @Test
    fun searchScansBelowTheDirectoryAndStops() {
        show("a/find1", "a/b/find2", "other")
        icon("Search")
        // A blank query scans nothing, as the counts show.
        rule.onNode(hasSetTextAction()).performTextInput("  ")
        rule.mainClock.advanceTimeBy(1_000)
        node("0 directories scanned, 0 skipped").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("FIND")
        // FIND matches find1 and find2 regardless of case, and the scan covers the root, a and
        // a/b; waitUntil polls because the search reads the real disk.
        rule.waitUntil { rule.onAllNodes(hasText("3 directories scanned, 0 skipped")).fetchSemanticsNodes().isNotEmpty() }
        // find2's location is shown as a path starting from the root's name.
        node("${root.name}/a/b").assertExists()
        node("find1").assertExists()
        gone("other")
        icon("Stop search")
        // Stopping the search brings back the directory listing.
        node("other").assertExists()
    }

    @Test
    fun selectTogglesSelectsAllAndClears() {
        show("a", "b", "c")
        select("a", "b")
        node("2 selected").assertExists()
        // In selection mode, a click toggles the entry instead of opening it.
        click("a")
        node("1 selected").assertExists()
        icon("Select all")
        node("3 selected").assertExists()
        icon("Clear selection")
        gone("selected")
    }

    @Test
    fun copyKeepsTheClipboardAndMoveClearsIt() {
        show("a", "b", "dst/", "moved/")
        select("a", "b")
        icon("Copy")
        click("dst")
        // The button matcher requires a click action, since the same text can also appear as plain
        // text.
        button("Paste")
        node("a").assertExists()
        // After a copy paste, the clipboard still holds both entries; after a move it is emptied,
        // as checked below.
        node("2 entries to copy").assertExists()
        assertEquals("b", File(root, "dst/b").readText())
        button("Clear")
        gone("to copy")
        click(root.name)
        select("a", "b")
        icon("Move")
        click("moved")
        button("Paste")
        gone("to move")
        assertTrue(File(root, "moved/a").exists() && !inRoot("a").exists())
    }

    @Test
    fun hardLinkPastesALinkToTheSameFile() {
        show("a", "dst/")
        select("a")
        menu("Hard link", "Selection actions")
        click("dst")
        button("Paste")
        gone("to hard-link")
        // Both names refer to the same file, which is what a hard link is.
        assertTrue(Files.isSameFile(inRoot("a").toPath(), File(root, "dst/a").toPath()))
    }

    @Test
    fun createsFilesAndDirectoriesRefusingBlankNames() {
        show()
        icon("Create")
        click("New file")
        // A blank name shows the hint and keeps Create disabled.
        rule.onNode(hasSetTextAction()).performTextInput(" ")
        node("Enter a name").assertExists()
        rule.onNode(hasText("Create") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("n.txt")
        button("Create")
        node("n.txt").assertExists()
        icon("Create")
        click("New directory")
        rule.onNode(hasSetTextAction()).performTextInput("dir")
        button("Create")
        assertTrue(inRoot("n.txt").isFile && inRoot("dir").isDirectory)
    }

    @Test
    fun createsSymbolicLinks() {
        show("a")
        icon("Create")
        click("Create symbolic link")
        // The first text field is the link's name, and the second is its target.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("ln")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("a")
        button("Create symbolic link")
        // The listing shows the link with its target after an arrow.
        node("→ a", substring = true).assertExists()
        assertEquals("a", Files.readSymbolicLink(inRoot("ln").toPath()).toString())
    }

    @Test
    fun renamesThroughThePrefilledDialog() {
        show("a")
        select("a")
        menu("Rename", "Selection actions")
        // The rename field starts with the current name, which the matcher requires.
        rule.onNode(hasSetTextAction() and hasText("a")).performTextReplacement("r")
        button("Rename")
        node("r").assertExists()
        assertTrue(inRoot("r").exists() && !inRoot("a").exists())
    }

    @Test
    fun deletesTheSelectionAfterConfirming() {
        show("a", "b", "c/d", ".h")
        select(".h", "a", "c")
        menu("Show hidden files") // a selected entry that is hidden is neither counted nor deleted
        icon("Delete")
        // c is a directory holding d, and it is deleted together with its content.
        node("Delete 2 entries?").assertExists()
        button("Delete")
        gone("a")
        // Only the hidden file and the unselected b remain.
        assertEquals(listOf(".h", "b"), root.list()!!.sorted())
    }

    @Test
    fun propertiesOfOneAndOfSeveral() {
        show("a", "bb")
        select("a")
        menu("Properties", "Selection actions")
        // a is one byte long, with mode 0644.
        for (text in listOf("Regular file", "1 B", "0644 (rw-r--r--)", "Inode", "Hard links", "Device", "Modified")) {
            node(text).assertExists()
        }
        button("Done")
        // A click in selection mode adds bb, so the properties cover both entries: 1 + 2 = 3 B.
        click("bb")
        menu("Properties", "Selection actions")
        node("Multiple entries").assertExists()
        node("3 B").assertExists()
    }

    @Test
    fun changesModeOfTheSelectionCheckingOctal() {
        show("a", "b")
        select("a", "b")
        menu("Change mode and owner", "Selection actions")
        rule.onNode(hasSetTextAction() and hasText("0644")).assertExists()
        val mode = rule.onAllNodes(hasSetTextAction())[0]
        // 8 is not an octal digit, so 0680 is refused and Apply stays disabled.
        mode.performTextReplacement("0680")
        node("Octal permissions from 0000 to 7777").assertExists()
        rule.onNode(hasText("Apply") and hasClickAction()).assertIsNotEnabled()
        mode.performTextReplacement("0600")
        button("Apply")
        // 0600, applied to both selected files, reads back as rw-------.
        for (name in listOf("a", "b")) assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(inRoot(name).toPath())))
    }

    @Test
    fun failuresShowTheSnackbarAndTheScreenStaysUsable() {
        show("x/", "gone/")
        repeat(2) {
            icon("Create")
            click("New directory")
            // x already exists, so the first create fails and the second, y, succeeds.
            rule.onNode(hasSetTextAction()).performTextInput(if (it == 0) "x" else "y")
            button("Create")
            if (it == 0) node("Operation failed: ", substring = true).assertExists()
            // After 10 seconds of test clock the snackbar is gone, so the next round starts clean.
            rule.mainClock.advanceTimeBy(10_000)
            gone("Operation failed")
        }
        node("y").assertExists()
        // Deleted on disk after it was listed, so opening it fails with its path in the message.
        inRoot("gone").delete()
        click("gone")
        node("Operation failed: ${inRoot("gone").path}").assertExists()
        icon("Up")
        node("x").assertExists()
    }

    @Test
    fun callerHooksGetTheirEntries() {
        show("a", "d/", hooks = true)
        // Clicking a file calls onOpenFile instead of entering it.
        click("a")
        icon("Create")
        // Import receives the current directory, here the root.
        click("Import")
        select("a")
        menu("Export", "Selection actions")
        icon("Close")
        assertEquals(listOf("open a", "import ${root.name}", "export a", "close"), calls)
    }

    @Test
    fun actionsTheBackendLacksAreNotOffered() {
        val local = LocalFileBackend(root.toPath())
        // Delegating only FileBrowserBackend hides every capability interface that
        // LocalFileBackend implements, so the browser sees none of them.
        show("a", backend = object : FileBrowserBackend by local {})
        select("a")
        gone("Copy")
        icon("Selection actions")
        gone("Rename")
        gone("Change mode")
        // Properties needs no capability, so it is still offered.
        node("Properties").assertExists()
        assertTrue(rule.onAllNodes(hasContentDescription("Create") or hasContentDescription("Copy")).fetchSemanticsNodes().isEmpty())
    }
}
