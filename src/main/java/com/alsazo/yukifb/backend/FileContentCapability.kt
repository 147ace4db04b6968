/*
 * Optional ability to read an entry's content through a caller's suspend reader and to replace it
 * from a FileContentSource.
 */
package com.alsazo.yukifb.backend

import com.alsazo.yukifb.model.EntryId
import java.io.InputStream

interface FileContentCapability {
    suspend fun <T> read(entryId: EntryId, reader: suspend (InputStream) -> T): T

    suspend fun replace(entryId: EntryId, source: FileContentSource)
}
