/*
 * Maps each line-ending style to the characters it writes.
 */
package com.alsazo.yukifb.model

enum class TextLineEnding(val sequence: String) {
    LF(sequence = "\n"),
    CR(sequence = "\r"),
    CRLF(sequence = "\r\n"),
}
