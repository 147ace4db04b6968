package com.alsazo.yukifb.ui

/**
 * Categories a fileIconResolver maps each entry to for its icon.
 */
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
