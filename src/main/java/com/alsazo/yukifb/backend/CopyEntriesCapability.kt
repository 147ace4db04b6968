/*
 * Optional backend ability to copy several entries into one destination entry.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId

interface CopyEntriesCapability {
    suspend fun copy(entryIds: List<EntryId>, destinationId: EntryId)
}
