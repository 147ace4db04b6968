/*
 * Pairs the operation that failed with the throwable it raised.
 */
package com.alsazo.yukifb.state

data class FileBrowserError(
    val operation: FileBrowserOperation,
    val cause: Throwable
)
