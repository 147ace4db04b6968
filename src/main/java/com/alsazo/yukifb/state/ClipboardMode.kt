/*
 * Chooses what paste does with staged entries; HARD_LINK accepts only one non-directory entry.
 */
package com.alsazo.yukifb.state

enum class ClipboardMode {
    COPY,
    MOVE,
    HARD_LINK
}
