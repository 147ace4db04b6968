/*
 * Optional backend ability to create a named file or directory under a parent entry, returning the
 * new FileEntry.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry

interface CreateEntryCapability {
    suspend fun createFile(parentId: EntryId, name: String): FileEntry

    suspend fun createDirectory(parentId: EntryId, name: String): FileEntry
}
