/*
 * Lists the fields a file listing can be sorted by.
 */
package com.alsazo.yukifb.state

enum class FileSortField {
    NAME,
    SIZE,
    MODIFIED,
}
