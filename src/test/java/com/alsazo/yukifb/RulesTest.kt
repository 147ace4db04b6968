/*
 * Unit tests that check the non-UI rules behind the browser and the editor, each against concrete
 * inputs and expected outputs. The tests cover line-ending detection and conversion, the editor's
 * dirty tracking, size and permission formatting, icon type inference, sorting and filtering,
 * metadata validation, and how capabilities follow from the interfaces a backend implements. Each
 * test builds its own values, so the tests share no state and can run in any order.
 */
package com.alsazo.yukifb

import com.alsazo.yukifb.backend.FileBrowserBackend
import com.alsazo.yukifb.backend.FileBrowserCapabilities
import com.alsazo.yukifb.example.LocalFileBackend
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.FileEntryType
import com.alsazo.yukifb.model.TextFileEncoding
import com.alsazo.yukifb.model.TextLineEnding
import com.alsazo.yukifb.model.TextLineEndingDetection
import com.alsazo.yukifb.model.UnixMetadata
import com.alsazo.yukifb.model.UnixMetadataPatch
import com.alsazo.yukifb.model.convertTextLineEndings
import com.alsazo.yukifb.model.detectTextLineEndings
import com.alsazo.yukifb.state.FileBrowserSearchResult
import com.alsazo.yukifb.state.FileBrowserSearchState
import com.alsazo.yukifb.state.FileBrowserSort
import com.alsazo.yukifb.state.FileBrowserUiState
import com.alsazo.yukifb.state.FileSortDirection
import com.alsazo.yukifb.state.FileSortField
import com.alsazo.yukifb.state.TextFileEditorState
import com.alsazo.yukifb.state.countTextLines
import com.alsazo.yukifb.state.orderFileEntries
import com.alsazo.yukifb.state.visibleEntries
import com.alsazo.yukifb.state.visibleSearchResults
import com.alsazo.yukifb.ui.FileIconType
import com.alsazo.yukifb.ui.formatFileSize
import com.alsazo.yukifb.ui.formatOctalPermissions
import com.alsazo.yukifb.ui.formatPermissions
import com.alsazo.yukifb.ui.inferFileIconType
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the screens (job 16), without UI. */
class RulesTest {
    /**
     * Builds an entry whose id is its name after a leading slash, with size and MIME type
     * optional.
     */
    private fun entry(name: String, type: FileEntryType = FileEntryType.REGULAR_FILE, size: Long? = null, mime: String? = null) =
        FileEntry(EntryId("/$name"), null, name, type, size = size, mimeType = mime)

    @Test
    fun lineEndingsAreCountedOnceAndConverted() {
        // "a\r\nb\rc\nd\r\n" holds two \r\n pairs, one lone \r and one lone \n; each pair counts
        // only as CRLF, and CRLF is dominant with 2 of 4.
        assertEquals(TextLineEndingDetection(TextLineEnding.CRLF, 1, 1, 2), detectTextLineEndings("a\r\nb\rc\nd\r\n"))
        assertEquals(TextLineEnding.LF, detectTextLineEndings("a\nb\r\n").dominant) // a tie goes to the first seen
        // Text with no line break at all has no dominant ending.
        assertNull(detectTextLineEndings("ab").dominant)
        // Lone \r and \n both become \r\n, and the existing \r\n is kept as one pair rather than
        // doubled.
        assertEquals("a\r\nb\r\nc\r\n", convertTextLineEndings("a\r\nb\rc\n", TextLineEnding.CRLF))
        // "a\r\nb\r" counts 3 because the break after b starts an empty final line.
        assertEquals(3, countTextLines("a\r\nb\r"))
    }

    @Test
    fun editorStateKeepsAnLfBufferAndTracksSaving() {
        // The buffer is normalized to \n, and the chosen ending becomes CRLF, the dominant one of
        // 2 against 1.
        val state = TextFileEditorState("a\r\nb\nc\r\n")
        assertEquals("a\nb\nc\n", state.text)
        assertEquals(TextLineEnding.CRLF, state.lineEnding)
        assertFalse(state.hasUnsavedChanges)
        state.selectLineEnding(TextLineEnding.CRLF) // mixed endings: keeping one still rewrites
        assertTrue(state.hasUnsavedChanges)
        // Saving converts the \n buffer back to the chosen ending.
        assertEquals("a\r\nb\r\nc\r\n", state.createSaveRequest().text)
        state.markSaved()
        // After markSaved the document is clean, and the source no longer counts as mixed.
        assertFalse(state.hasUnsavedChanges || state.sourceLineEndings.isMixed)
        // An encoding change alone marks the document dirty.
        state.selectEncoding(TextFileEncoding.UTF_16_LE)
        assertTrue(state.hasUnsavedChanges)
        // replaceDocument resets everything: "x\ry" becomes "x\ny", CR becomes the ending, and the
        // state is clean.
        state.replaceDocument("x\ry", TextFileEncoding.UTF_8_BOM)
        assertEquals("x\ny", state.text)
        assertEquals(TextLineEnding.CR, state.lineEnding)
        assertFalse(state.hasUnsavedChanges)
    }

    @Test
    fun sizesAndPermissionsAreFormatted() {
        // 1023 stays in bytes; 1536 is exactly 1.5 KiB.
        assertEquals("1023 B", formatFileSize(1023))
        assertEquals("1.5 KiB", formatFileSize(1536))
        // 10340 bytes is about 10.1 KiB, but the expected text shows no decimal.
        assertEquals("10 KiB", formatFileSize(10 * 1024 + 100))
        // 2^50 bytes is expected as 1024 TiB, so no unit above TiB is used here.
        assertEquals("1024 TiB", formatFileSize(1L shl 50))
        // The bits from 0xE00 sit above the nine permission bits and do not appear in the symbolic
        // string.
        assertEquals("rwxr-x--x", formatPermissions(0b111_101_001 or 0xE00))
        // 0x1ED is 493, which is 755 in octal; the output is padded to four digits.
        assertEquals("0755", formatOctalPermissions(0x1ED))
        // 0xFFF sets all twelve bits, including the three above the usual nine.
        assertEquals("7777", formatOctalPermissions(0xFFF))
    }

    @Test
    fun iconTypeComesFromTypeThenMimeThenName() {
        // The cases expect the entry type to win first, then a MIME type compared without case and
        // without parameters, then the name.
        val cases = mapOf(
            entry("d", FileEntryType.DIRECTORY) to FileIconType.DIRECTORY,
            entry("p", FileEntryType.FIFO) to FileIconType.SPECIAL_FILE,
            entry("notes.txt", mime = "Image/PNG; q=1") to FileIconType.IMAGE,
            entry("x", mime = "application/vnd.android.package-archive") to FileIconType.ANDROID_PACKAGE,
            entry("x", mime = "application/json") to FileIconType.TEXT,
            entry("Backup.TAR.GZ", mime = " ") to FileIconType.ARCHIVE,
            entry("fstab.qcom") to FileIconType.TEXT,
            entry("file_contexts", FileEntryType.UNKNOWN) to FileIconType.TEXT,
            entry("Makefile") to FileIconType.TEXT,
            entry("app.APK") to FileIconType.ANDROID_PACKAGE,
            entry("noext") to FileIconType.GENERIC_FILE,
        )
        // The entry name is the assertion message, so a failure shows which case broke.
        for ((entry, type) in cases) assertEquals(entry.name, type, inferFileIconType(entry))
    }

    @Test
    fun orderingSortsFiltersAndFollowsSearch() {
        // The list mixes a hidden name, a missing size and a directory; the directory has size 9,
        // the largest.
        val entries = listOf(entry("b", size = 2), entry("A"), entry(".h", size = 1), entry("d", FileEntryType.DIRECTORY, 9))
        fun names(sort: FileBrowserSort, hidden: Boolean = true) = orderFileEntries(entries, sort, hidden).map { it.name }
        // Directories come first; the remaining names sort as .h, A, b.
        assertEquals(listOf("d", ".h", "A", "b"), names(FileBrowserSort()))
        // By size ascending, A with no size comes first, then sizes 1 and 2, while the directory
        // stays first.
        assertEquals(listOf("d", "A", ".h", "b"), names(FileBrowserSort(FileSortField.SIZE)))
        // Descending reverses the files, so the missing size goes last, yet the directory still
        // leads.
        assertEquals(listOf("d", "b", ".h", "A"), names(FileBrowserSort(FileSortField.SIZE, FileSortDirection.DESCENDING)))
        // With hidden files off, .h drops out, leaving d, b, A in descending name order.
        assertEquals(listOf("d", "b", "A"), names(FileBrowserSort(FileSortField.NAME, FileSortDirection.DESCENDING, false), false))
        // Results are b, A and .h, with .h hidden since showHiddenFiles is false.
        val results = entries.map { FileBrowserSearchResult(it, emptyList()) }.take(3)
        val state = FileBrowserUiState(entry("/", FileEntryType.DIRECTORY), entries = entries, showHiddenFiles = false)
        // Search results are filtered and sorted too: .h is dropped, and A comes before b.
        assertEquals(listOf("A", "b"), state.copy(search = FileBrowserSearchState(results = results)).visibleSearchResults().map { it.entry.name })
        // While a search is active, the plain listing shows nothing even though entries exist.
        assertTrue(state.copy(search = FileBrowserSearchState()).visibleEntries().isEmpty())
    }

    @Test
    fun metadataChecksRejectBadPermissionsAndEmptyPatches() {
        // Permissions must fit in twelve bits and be non-negative, so 0x1000 and -1 are rejected.
        assertThrows(IllegalArgumentException::class.java) { UnixMetadata(0x1000, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { UnixMetadata(-1, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { UnixMetadataPatch(permissions = 0x1000, uid = 0) }
        // A patch that changes nothing is rejected.
        assertThrows(IllegalArgumentException::class.java) { UnixMetadataPatch() }
        assertEquals(0xFFF, UnixMetadata(0xFFF, 0, 0).permissions)
    }

    @Test
    fun capabilitiesFollowTheInterfacesABackendImplements() {
        val local = LocalFileBackend(Paths.get("/"))
        // Delegation with by implements only FileBrowserBackend itself, so the extra interfaces of
        // LocalFileBackend are absent and the default capabilities result.
        assertEquals(FileBrowserCapabilities(), FileBrowserCapabilities.from(object : FileBrowserBackend by local {}))
        // Given the local backend itself, all nine capability flags are expected to be true.
        assertEquals(FileBrowserCapabilities(true, true, true, true, true, true, true, true, true), FileBrowserCapabilities.from(local))
    }
}
