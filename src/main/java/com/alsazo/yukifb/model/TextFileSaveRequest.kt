/*
 * Bundles the text with the encoding and line ending to write it with.
 */
package com.alsazo.yukifb.model

data class TextFileSaveRequest(
    val text: String,
    val encoding: TextFileEncoding,
    val lineEnding: TextLineEnding,
)
