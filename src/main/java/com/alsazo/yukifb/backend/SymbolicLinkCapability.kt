/*
 * Optional ability to create a named symbolic link whose target is a plain string rather than an
 * entry id.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry

interface SymbolicLinkCapability {
    suspend fun createSymbolicLink(parentId: EntryId, name: String, target: String): FileEntry
}
