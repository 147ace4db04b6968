/*
 * Optional backend ability to move a batch of entries into a destination entry.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId

interface MoveEntriesCapability {
    suspend fun move(entryIds: List<EntryId>, destinationId: EntryId)
}
