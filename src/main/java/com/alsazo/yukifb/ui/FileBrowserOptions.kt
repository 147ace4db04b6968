/*
 * Groups the display switches, the minimum row height and the icon-picking function used for file
 * rows; icons default to inferFileIconType, which checks the MIME type and then the name.
 */
package com.alsazo.yukifb.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alsazo.yukifb.model.FileEntry

data class FileBrowserOptions(
    val showBreadcrumbs: Boolean = true,
    val showFileSize: Boolean = true,
    val showModifiedTime: Boolean = false,
    val showUnixMetadata: Boolean = true,
    val rowMinHeight: Dp = 52.dp,
    val fileIconResolver: (FileEntry) -> FileIconType = ::inferFileIconType
)
