/*
 * Optional backend ability to delete a batch of entries in one call.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId

interface DeleteEntriesCapability {
    suspend fun delete(entryIds: List<EntryId>)
}
