/*
 * Gives the direction in which a file listing is sorted.
 */
package com.alsazo.yukifb.state

enum class FileSortDirection {
    ASCENDING,
    DESCENDING,
}
