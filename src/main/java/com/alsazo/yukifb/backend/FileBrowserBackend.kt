/*
 * Minimal backend contract for looking up one entry or listing a directory; other operations are
 * separate capability interfaces.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry

interface FileBrowserBackend {
    suspend fun stat(entryId: EntryId): FileEntry

    suspend fun list(directoryId: EntryId): List<FileEntry>
}
