/*
 * Optional ability to add a named hard link under a parent to an existing entry.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry

interface HardLinkCapability {
    suspend fun createHardLink(parentId: EntryId, name: String, targetId: EntryId): FileEntry
}
