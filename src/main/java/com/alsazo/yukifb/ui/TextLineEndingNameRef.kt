package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.TextLineEnding

// Reads the enum name of a line ending, as a property reference would.
internal object TextLineEndingNameRef {
    /**
     * The label is the enum name, such as CRLF.
     */
    fun get(receiver: TextLineEnding): String = receiver.name
}
