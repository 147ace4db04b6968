/*
 * Flags for which optional operations a backend supports. Each flag defaults to false. from sets
 * each flag with an is check against the matching capability interface, so a backend gains a flag
 * only by implementing that interface.
 */
package com.alsazo.yukifb.backend

data class FileBrowserCapabilities(
    val canCreateEntries: Boolean = false,
    val canRename: Boolean = false,
    val canDelete: Boolean = false,
    val canCopy: Boolean = false,
    val canMove: Boolean = false,
    val canEditUnixMetadata: Boolean = false,
    val canCreateSymbolicLinks: Boolean = false,
    val canCreateHardLinks: Boolean = false,
    val canAccessContent: Boolean = false,
) {
    companion object {
        /**
         * For example, a backend that implements only DeleteEntriesCapability and
         * FileContentCapability gives canDelete and canAccessContent true and every other flag
         * false. Each call checks the types again and caches nothing.
         */
        fun from(backend: FileBrowserBackend): FileBrowserCapabilities = FileBrowserCapabilities(
            canCreateEntries = backend is CreateEntryCapability,
            canRename = backend is RenameEntryCapability,
            canDelete = backend is DeleteEntriesCapability,
            canCopy = backend is CopyEntriesCapability,
            canMove = backend is MoveEntriesCapability,
            canEditUnixMetadata = backend is UnixMetadataCapability,
            canCreateSymbolicLinks = backend is SymbolicLinkCapability,
            canCreateHardLinks = backend is HardLinkCapability,
            canAccessContent = backend is FileContentCapability,
        )
    }
}
