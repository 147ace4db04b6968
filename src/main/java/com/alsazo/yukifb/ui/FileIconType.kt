/*
 * Chooses an icon category for a file entry. Directories, links and device, pipe or socket entries
 * map straight from the entry type. Regular and unknown entries go first to the MIME type, then
 * fall back to the lowercased file name and its last extension, ending in GENERIC_FILE when
 * nothing matches. The private lookup sets are read only by these two fallback functions.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.FileEntry
import com.alsazo.yukifb.model.FileEntryType

enum class FileIconType {
    DIRECTORY,
    SYMBOLIC_LINK,
    SPECIAL_FILE,
    GENERIC_FILE,
    TEXT,
    IMAGE,
    AUDIO,
    VIDEO,
    ARCHIVE,
    PDF,
    ANDROID_PACKAGE,
}

/**
 * Matched against the whole lowercased name, so the case of the stored name does not matter.
 */
private val knownTextFileNames = setOf(
    "android.bp",
    "android.mk",
    "build.prop",
    "default.prop",
    "dockerfile",
    "fstab",
    "license",
    "makefile",
    "notice",
    "prop.default"
)

private val textExtensions = setOf(
    "c", "cc", "cfg", "cil", "conf", "cpp", "css", "csv", "gradle", "h", "hpp",
    "html", "ini", "java", "js", "json", "kt", "kts", "log", "md", "mk",
    "properties", "prop", "py", "rc", "rs", "sh", "te", "toml", "ts", "txt",
    "xml", "yaml", "yml"
)

private val imageExtensions = setOf(
    "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "svg", "webp"
)

private val audioExtensions = setOf(
    "aac", "flac", "m4a", "mid", "midi", "mp3", "ogg", "opus", "wav"
)

private val videoExtensions = setOf(
    "3gp", "avi", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "webm"
)

private val archiveExtensions = setOf(
    "7z", "bz2", "cpio", "gz", "jar", "rar", "tar", "tgz", "xz", "zip", "zst"
)

private val androidPackageExtensions = setOf("aab", "apk", "apks", "xapk")

private val archiveMimeTypes = setOf(
    "application/gzip",
    "application/java-archive",
    "application/vnd.rar",
    "application/x-7z-compressed",
    "application/x-bzip2",
    "application/x-cpio",
    "application/x-gzip",
    "application/x-rar-compressed",
    "application/x-tar",
    "application/x-xz",
    "application/zip",
    "application/zstd"
)

private val textualApplicationMimeTypes = setOf(
    "application/javascript",
    "application/json",
    "application/toml",
    "application/x-httpd-php",
    "application/x-sh",
    "application/xhtml+xml",
    "application/xml",
    "application/yaml"
)

/**
 * Every branch yields a value, and the name fallback never returns null, so each entry always gets
 * an icon.
 */
fun inferFileIconType(entry: FileEntry): FileIconType {
    return when (entry.type) {
        FileEntryType.DIRECTORY -> FileIconType.DIRECTORY
        FileEntryType.SYMBOLIC_LINK -> FileIconType.SYMBOLIC_LINK
        FileEntryType.BLOCK_DEVICE,
        FileEntryType.CHARACTER_DEVICE,
        FileEntryType.FIFO,
        FileEntryType.SOCKET -> FileIconType.SPECIAL_FILE
        FileEntryType.REGULAR_FILE,
        FileEntryType.UNKNOWN -> {
            // The MIME type wins; the file name is only a fallback.
            iconTypeFromMime(entry.mimeType)
                ?: iconTypeFromName(entry.name)
        }
    }
}

/**
 * Strips parameters and case before matching, so "Text/Plain; charset=utf-8" becomes "text/plain";
 * null, blank or unrecognised types give null, so the caller falls back to the name.
 */
private fun iconTypeFromMime(rawMimeType: String?): FileIconType? {
    val mimeType = rawMimeType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase()
        ?.takeIf(String::isNotEmpty)
        ?: return null

    return when {
        mimeType.startsWith("text/") -> FileIconType.TEXT
        mimeType.startsWith("image/") -> FileIconType.IMAGE
        mimeType.startsWith("audio/") -> FileIconType.AUDIO
        mimeType.startsWith("video/") -> FileIconType.VIDEO
        mimeType == "application/pdf" -> FileIconType.PDF
        mimeType == "application/vnd.android.package-archive" -> FileIconType.ANDROID_PACKAGE
        mimeType in archiveMimeTypes -> FileIconType.ARCHIVE
        mimeType in textualApplicationMimeTypes -> FileIconType.TEXT
        else -> null
    }
}

private fun iconTypeFromName(rawName: String): FileIconType {
    val name = rawName.lowercase()
    // Only the part after the last dot counts, so "backup.tar.gz" gives "gz"; a name without a dot
    // has no extension and is judged by its whole name only.
    val extension = name.substringAfterLast('.', missingDelimiterValue = "")
    return when {
        // The name-based text rules are tried before any extension set, so "fstab.device" or
        // "file_contexts" is TEXT whatever follows the last dot.
        name in knownTextFileNames ||
            name.startsWith("fstab.") ||
            name.endsWith("_contexts") ||
            extension in textExtensions -> FileIconType.TEXT

        extension in imageExtensions -> FileIconType.IMAGE
        extension in audioExtensions -> FileIconType.AUDIO
        extension in videoExtensions -> FileIconType.VIDEO
        extension == "pdf" -> FileIconType.PDF
        extension in androidPackageExtensions -> FileIconType.ANDROID_PACKAGE
        extension in archiveExtensions -> FileIconType.ARCHIVE
        else -> FileIconType.GENERIC_FILE
    }
}
