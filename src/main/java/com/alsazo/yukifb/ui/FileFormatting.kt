/*
 * Turns raw file metadata into display text: byte counts into binary units, timestamps into the
 * default locale's medium date and short time, permission bits into rwx and octal forms, and entry
 * types into string resource ids.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.R
import com.alsazo.yukifb.model.FileEntryType
import java.text.DateFormat
import java.util.Date
import java.util.Locale

fun formatFileSize(size: Long): String {
    if (size < 1024) return "$size B"

    val units = arrayOf("KiB", "MiB", "GiB", "TiB")
    var value = size.toDouble()
    var unitIndex = -1
    // Divides at least once and stops at TiB, so 1536 gives 1.5 KiB, 15360 gives 15 KiB, and
    // larger sizes stay in TiB.
    do {
        value /= 1024.0
        unitIndex++
    } while (value >= 1024.0 && unitIndex < units.lastIndex)

    // Values of 10 or more, and whole values, drop the decimal; Locale.ROOT keeps a dot as the
    // separator.
    return if (value >= 10.0 || value % 1.0 == 0.0) {
        String.format(Locale.ROOT, "%.0f %s", value, units[unitIndex])
    } else {
        String.format(Locale.ROOT, "%.1f %s", value, units[unitIndex])
    }
}

fun formatModifiedTime(epochMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMillis))

fun formatPermissions(permissions: Int): String {
    // Walks from owner read (0x100) down to other execute (0x1); bits above these are not shown.
    val bits = intArrayOf(0x100, 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1)
    val chars = charArrayOf('r', 'w', 'x', 'r', 'w', 'x', 'r', 'w', 'x')
    val value = StringBuilder(9)
    bits.forEachIndexed { index, bit ->
        value.append(if ((permissions and bit) != 0) chars[index] else '-')
    }
    return value.toString()
}

/**
 * Base-8 text padded to at least four digits, so 493 gives 0755.
 */
fun formatOctalPermissions(permissions: Int): String =
    permissions.toString(8).padStart(4, '0')

fun FileEntryType.resourceId(): Int = when (this) {
    FileEntryType.REGULAR_FILE -> R.string.yukifb_type_regular_file
    FileEntryType.DIRECTORY -> R.string.yukifb_type_directory
    FileEntryType.SYMBOLIC_LINK -> R.string.yukifb_type_symbolic_link
    FileEntryType.BLOCK_DEVICE -> R.string.yukifb_type_block_device
    FileEntryType.CHARACTER_DEVICE -> R.string.yukifb_type_character_device
    FileEntryType.FIFO -> R.string.yukifb_type_fifo
    FileEntryType.SOCKET -> R.string.yukifb_type_socket
    FileEntryType.UNKNOWN -> R.string.yukifb_type_unknown
}
