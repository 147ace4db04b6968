/*
 * Implements the browser's backend and each optional capability over a real directory tree with
 * java.nio.file. Each method turns EntryId strings back into Paths and performs one filesystem
 * call. Where an entry is returned, it is rebuilt through entry, which reads the unix attribute
 * view without following links and derives type, permissions and device numbers from the raw mode
 * and dev values. Nothing is caught: exceptions thrown by java.nio.file reach the caller.
 */
package com.alsazo.yukifb.example

import com.alsazo.yukifb.backend.CopyEntriesCapability
import com.alsazo.yukifb.backend.CreateEntryCapability
import com.alsazo.yukifb.backend.DeleteEntriesCapability
import com.alsazo.yukifb.backend.FileBrowserBackend
import com.alsazo.yukifb.backend.FileContentCapability
import com.alsazo.yukifb.backend.FileContentSource
import com.alsazo.yukifb.backend.HardLinkCapability
import com.alsazo.yukifb.backend.MoveEntriesCapability
import com.alsazo.yukifb.backend.RenameEntryCapability
import com.alsazo.yukifb.backend.SymbolicLinkCapability
import com.alsazo.yukifb.backend.UnixMetadataCapability
import com.alsazo.yukifb.model.EntryId
import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.FileEntryType
import com.alsazo.yukifb.model.UnixMetadata
import com.alsazo.yukifb.model.UnixMetadataPatch
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.FileTime
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.deleteRecursively
import kotlin.io.path.name

/**
 * The example's backend: the local directory tree under root, through java.nio.file. An EntryId is
 * an absolute path; root has no parent, so the browser stays inside it.
 */
@OptIn(ExperimentalPathApi::class)
class LocalFileBackend(private val root: Path) :
    FileBrowserBackend,
    CreateEntryCapability,
    RenameEntryCapability,
    DeleteEntriesCapability,
    CopyEntriesCapability,
    MoveEntriesCapability,
    UnixMetadataCapability,
    SymbolicLinkCapability,
    HardLinkCapability,
    FileContentCapability {

    private fun EntryId.path(): Path = Paths.get(value)

    private fun entry(path: Path): FileEntry {
        // NOFOLLOW_LINKS describes a symbolic link itself rather than its target; the unix view
        // exists only where the platform provides it, and elsewhere this call throws
        // UnsupportedOperationException.
        val attributes = Files.readAttributes(path, "unix:*", NOFOLLOW_LINKS)
        val mode = attributes["mode"] as Int
        val device = attributes["dev"] as Long
        // These are the file-type bits of st_mode: mode 0x81A4 masks to 0x8000, a regular file,
        // and its permissions below are 0x1A4, octal 0644.
        val type = when (mode and 0xF000) {
            0x4000 -> FileEntryType.DIRECTORY
            0x8000 -> FileEntryType.REGULAR_FILE
            0xA000 -> FileEntryType.SYMBOLIC_LINK
            0x6000 -> FileEntryType.BLOCK_DEVICE
            0x2000 -> FileEntryType.CHARACTER_DEVICE
            0x1000 -> FileEntryType.FIFO
            0xC000 -> FileEntryType.SOCKET
            else -> FileEntryType.UNKNOWN
        }
        // A worked dev_t: device 0x0803 gives major (0x803 shr 8) and 0xFFF = 8 and minor 0x803
        // and 0xFF = 3, with both high parts 0. parentId is null for root and for a path without a
        // parent; name falls back to the whole path when fileName is null, as for the filesystem
        // root.
        return FileEntry(
            id = EntryId(path.toString()),
            parentId = path.parent?.takeIf { path != root }?.let { EntryId(it.toString()) },
            name = path.fileName?.toString() ?: path.toString(),
            type = type,
            size = attributes["size"] as Long,
            modifiedAtMillis = (attributes["lastModifiedTime"] as FileTime).toMillis(),
            unixMetadata = UnixMetadata(
                permissions = mode and 0xFFF,
                uid = (attributes["uid"] as Int).toLong(),
                gid = (attributes["gid"] as Int).toLong(),
                inode = attributes["ino"] as Long,
                hardLinkCount = (attributes["nlink"] as Int).toLong(),
                // Linux's dev_t: the major number in bits 8-19 and 32-43, the minor in the rest.
                deviceMajor = (device shr 8 and 0xFFF) or (device shr 32 and 0xFFFFF000L),
                deviceMinor = (device and 0xFF) or (device shr 12 and 0xFFFFFF00L),
            ),
            linkTarget = if (type == FileEntryType.SYMBOLIC_LINK) Files.readSymbolicLink(path).toString() else null,
        )
    }

    override suspend fun stat(entryId: EntryId) = entry(entryId.path())

    /**
     * Lists one level only, in the order the directory yields, and use closes the directory
     * stream.
     */
    override suspend fun list(directoryId: EntryId) = Files.list(directoryId.path()).use { paths ->
        paths.map(::entry).toList()
    }

    /**
     * createFile throws FileAlreadyExistsException if the name is taken; the returned entry is
     * read back from the new path.
     */
    override suspend fun createFile(parentId: EntryId, name: String) =
        entry(Files.createFile(parentId.path().resolve(name)))

    override suspend fun createDirectory(parentId: EntryId, name: String) =
        entry(Files.createDirectory(parentId.path().resolve(name)))

    /**
     * resolveSibling keeps the new name in the same directory; without REPLACE_EXISTING, the move
     * fails if that name exists.
     */
    override suspend fun rename(entryId: EntryId, newName: String) =
        entry(Files.move(entryId.path(), entryId.path().resolveSibling(newName)))

    /**
     * Ids are handled in list order, and an exception stops the remaining ones.
     */
    override suspend fun delete(entryIds: List<EntryId>) = entryIds.forEach { it.path().deleteRecursively() }

    override suspend fun copy(entryIds: List<EntryId>, destinationId: EntryId) = entryIds.forEach {
        // Each entry keeps its name under the destination; followLinks = false copies links as
        // links instead of copying their targets.
        it.path().copyToRecursively(destinationId.path().resolve(it.path().name), followLinks = false)
    }

    override suspend fun move(entryIds: List<EntryId>, destinationId: EntryId) = entryIds.forEach {
        // A plain move without options, so an existing name in the destination makes it fail.
        Files.move(it.path(), destinationId.path().resolve(it.path().name))
    }

    /**
     * Only the fields set in the patch are written, each through its own setAttribute call per
     * entry.
     */
    override suspend fun updateMetadata(entryIds: List<EntryId>, patch: UnixMetadataPatch) = entryIds.forEach {
        patch.permissions?.let { mode -> Files.setAttribute(it.path(), "unix:mode", mode) }
        // The unix view takes uid and gid as Int, so the Long values are narrowed.
        patch.uid?.let { uid -> Files.setAttribute(it.path(), "unix:uid", uid.toInt()) }
        patch.gid?.let { gid -> Files.setAttribute(it.path(), "unix:gid", gid.toInt()) }
    }

    /**
     * The target string is stored as given; nothing here resolves a relative target.
     */
    override suspend fun createSymbolicLink(parentId: EntryId, name: String, target: String) =
        entry(Files.createSymbolicLink(parentId.path().resolve(name), Paths.get(target)))

    override suspend fun createHardLink(parentId: EntryId, name: String, targetId: EntryId) =
        entry(Files.createLink(parentId.path().resolve(name), targetId.path()))

    /**
     * The stream is closed once reader returns, so reader must consume it before returning.
     */
    override suspend fun <T> read(entryId: EntryId, reader: suspend (InputStream) -> T): T =
        Files.newInputStream(entryId.path()).use { reader(it) }

    override suspend fun replace(entryId: EntryId, source: FileContentSource) {
        // REPLACE_EXISTING lets Files.copy overwrite the existing file with the source's bytes;
        // use closes the source stream afterwards.
        source.openStream().use { Files.copy(it, entryId.path(), REPLACE_EXISTING) }
    }
}
