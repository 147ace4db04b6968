/*
 * Hosts the file browser over a local directory and swaps it for a text editor when a file is
 * opened. onCreate builds a LocalFileBackend, stats the root in a produceState coroutine, and
 * composes Example once that entry arrives. Example keeps the open file in state: null shows the
 * browser, and a file shows the editor, whose document is loaded from the file's bytes and written
 * back through the backend's replace on save. Closing the editor clears that state and dispatches
 * Refresh, so the listing shows the write.
 */
package com.alsazo.yukifb.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.alsazo.yukifb.backend.FileContentSource
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.TextFileEncoding
import com.alsazo.yukifb.state.FileBrowserAction
import com.alsazo.yukifb.state.TextFileEditorState
import com.alsazo.yukifb.state.rememberFileBrowserController
import com.alsazo.yukifb.ui.FileBrowser
import com.alsazo.yukifb.ui.TextFileEditor
import java.nio.charset.Charset
import java.nio.file.Paths
import kotlinx.coroutines.launch

/**
 * The example: browses the directory named by the "directory" extra (else its files dir) and
 * opens a clicked file in the text editor; a file without the owner's write bit opens read-only.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val directory = Paths.get(intent.getStringExtra("directory") ?: filesDir.path)
        val backend = LocalFileBackend(directory)
        setContent {
            MaterialTheme {
                // The state starts null, so nothing inside MaterialTheme is composed until stat
                // returns the root entry.
                val root by produceState<FileEntry?>(null) { value = backend.stat(EntryId(directory.toString())) }
                root?.let { Example(backend, it) }
            }
        }
    }

    @Composable
    private fun Example(backend: LocalFileBackend, root: FileEntry) {
        val controller = rememberFileBrowserController(backend, root)
        var openFile by remember { mutableStateOf<FileEntry?>(null) }
        // Copied to a local so the delegated var can be smart-cast to non-null below.
        val file = openFile
        if (file == null) {
            FileBrowser(controller, onOpenFile = { openFile = it }, onClose = ::finish)
            return
        }
        // Keyed on file, so each opened file gets a fresh editor state instead of keeping the
        // previous file's text.
        val editor = remember(file) { TextFileEditorState() }
        val scope = rememberCoroutineScope()
        // Also keyed on file: the read runs again for a different file and is cancelled if the
        // editor leaves composition.
        LaunchedEffect(file) {
            val bytes = backend.read(file.id) { it.readBytes() }
            // UTF-8 unless a byte-order mark names another encoding; the longest mark is tried first.
            val encoding = TextFileEncoding.entries.filter { it != TextFileEncoding.UTF_8 }
                .sortedByDescending { it.byteOrderMark().size }
                .firstOrNull { bytes.take(it.byteOrderMark().size) == it.byteOrderMark().toList() }
                ?: TextFileEncoding.UTF_8
            // Only a matched non-UTF-8 mark is cut before decoding; for example, a 2-byte mark on
            // a 10-byte file leaves bytes 2 to 9 to decode.
            val skip = if (encoding == TextFileEncoding.UTF_8) 0 else encoding.byteOrderMark().size
            editor.replaceDocument(String(bytes, skip, bytes.size - skip, Charset.forName(encoding.charsetName)), encoding)
        }
        // readOnly tests bit 0x80, the owner write bit: mode 0644 (0x1A4) has it and is editable,
        // while 0444 (0x124) lacks it and is read-only; an entry without unixMetadata compares
        // null with 0 and stays editable.
        TextFileEditor(
            state = editor,
            onSave = { request ->
                val mark = if (request.encoding.usesByteOrderMark) request.encoding.byteOrderMark() else ByteArray(0)
                val bytes = mark + request.text.toByteArray(Charset.forName(request.encoding.charsetName))
                scope.launch {
                    // The bytes are encoded before launch, so the save writes the text as it stood
                    // when Save was pressed.
                    backend.replace(file.id, object : FileContentSource {
                        override suspend fun openStream() = bytes.inputStream()
                    })
                    // Reached only after replace returns; if replace throws, the editor keeps its
                    // unsaved state.
                    editor.markSaved()
                }
            },
            onClose = {
                openFile = null
                controller.dispatch(FileBrowserAction.Refresh)
            },
            readOnly = file.unixMetadata?.permissions?.and(0x80) == 0,
        )
    }

    /**
     * The charset's encoding of U+FEFF, used both to detect a mark when reading and to prefix one
     * when saving.
     */
    private fun TextFileEncoding.byteOrderMark() = "\uFEFF".toByteArray(Charset.forName(charsetName))
}
