package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.TextLineEnding

// Reads the enum name of a line ending, as a property reference would.
internal object TextLineEndingNameRef {
    /**
     * Throws ClassCastException if the receiver is not a TextLineEnding.
     */
    fun get(receiver: Any): Any = (receiver as TextLineEnding).name
}
