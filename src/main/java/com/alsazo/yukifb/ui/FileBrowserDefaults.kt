/*
 * Holds one shared FileBrowserOptions built from all its default values.
 */
package com.alsazo.yukifb.ui

object FileBrowserDefaults {
    val options = FileBrowserOptions()
}
