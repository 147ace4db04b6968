package com.alsazo.yukifb.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.alsazo.yukifb.backend.FileBrowserBackend
import com.alsazo.yukifb.model.FileEntry

@Composable
fun rememberFileBrowserController(
    backend: FileBrowserBackend,
    initialDirectory: FileEntry
): FileBrowserController {
    val scope = rememberCoroutineScope()
    // Keyed by directory id, not the whole entry: a changed entry with the same id keeps the
    // controller.
    return remember(backend, initialDirectory.id) {
        FileBrowserController(backend, initialDirectory, scope)
    }
}
