/*
 * Optional ability to apply one UnixMetadataPatch to several entries in one call.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.UnixMetadataPatch

interface UnixMetadataCapability {
    suspend fun updateMetadata(entryIds: List<EntryId>, patch: UnixMetadataPatch)
}
