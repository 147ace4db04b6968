/*
 * Names the running mutation in activeOperation and the step that a FileBrowserError came from.
 */
package com.alsazo.yukifb.state

enum class FileBrowserOperation {
    LOAD,
    CREATE,
    RENAME,
    DELETE,
    COPY,
    MOVE,
    CREATE_LINK,
    UPDATE_METADATA,
    SEARCH
}
