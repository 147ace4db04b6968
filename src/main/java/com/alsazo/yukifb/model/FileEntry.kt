/*
 * Describes one file entry, with optional size, time, MIME type, Unix metadata and link target.
 */
package com.alsazo.yukifb.model

data class FileEntry(
    val id: EntryId,
    val parentId: EntryId?,
    val name: String,
    val type: FileEntryType,
    val size: Long? = null,
    val modifiedAtMillis: Long? = null,
    val mimeType: String? = null,
    val unixMetadata: UnixMetadata? = null,
    val linkTarget: String? = null,
) {
    /**
     * True only for DIRECTORY, so a symbolic link reports false.
     */
    val isDirectory: Boolean
        get() = type == FileEntryType.DIRECTORY
}
