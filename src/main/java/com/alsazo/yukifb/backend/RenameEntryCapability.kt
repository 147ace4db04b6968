/*
 * Optional ability to rename one entry, returning a FileEntry for it.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry

interface RenameEntryCapability {
    suspend fun rename(entryId: EntryId, newName: String): FileEntry
}
