/*
 * Enumerates the kinds of entry, with UNKNOWN as its own value.
 */
package com.alsazo.yukifb.model

enum class FileEntryType {
    REGULAR_FILE,
    DIRECTORY,
    SYMBOLIC_LINK,
    BLOCK_DEVICE,
    CHARACTER_DEVICE,
    FIFO,
    SOCKET,
    UNKNOWN,
}
