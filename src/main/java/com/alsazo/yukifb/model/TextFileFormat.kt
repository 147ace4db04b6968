/*
 * Detects the line ending a text mostly uses and rewrites every line break to one chosen style.
 * Both functions treat CR followed by LF as one CRLF break, and any other CR or LF as a single
 * break.
 */
package com.alsazo.yukifb.model

fun detectTextLineEndings(text: CharSequence): TextLineEndingDetection {
    val counts = IntArray(TextLineEnding.entries.size)
    // Starts at Int.MAX_VALUE so that the first occurrence always wins the minOf below.
    val firstIndexes = IntArray(TextLineEnding.entries.size) { Int.MAX_VALUE }
    var index = 0

    while (index < text.length) {
        val ending = when {
            text[index] == '\r' &&
                index + 1 < text.length &&
                text[index + 1] == '\n' -> TextLineEnding.CRLF

            text[index] == '\r' -> TextLineEnding.CR
            text[index] == '\n' -> TextLineEnding.LF
            else -> null
        }

        if (ending == null) {
            index += 1
        } else {
            counts[ending.ordinal] += 1
            firstIndexes[ending.ordinal] = minOf(firstIndexes[ending.ordinal], index)
            // Skips the whole sequence, so the LF of a CRLF is not counted again.
            index += ending.sequence.length
        }
    }

    var dominant: TextLineEnding? = null
    var dominantCount = 0
    var dominantFirstIndex = Int.MAX_VALUE
    for (ending in TextLineEnding.entries) {
        val count = counts[ending.ordinal]
        val firstIndex = firstIndexes[ending.ordinal]
        // Ties go to the ending seen first: "a\nb\r\nc" counts one LF and one CRLF, and LF wins at
        // index 1. Zero counts never win, so text with no breaks gives null.
        if (
            count > dominantCount ||
            (count == dominantCount && count > 0 && firstIndex < dominantFirstIndex)
        ) {
            dominant = ending
            dominantCount = count
            dominantFirstIndex = firstIndex
        }
    }

    return TextLineEndingDetection(
        dominant = dominant,
        lfCount = counts[TextLineEnding.LF.ordinal],
        crCount = counts[TextLineEnding.CR.ordinal],
        crlfCount = counts[TextLineEnding.CRLF.ordinal],
    )
}

fun convertTextLineEndings(
    text: CharSequence,
    lineEnding: TextLineEnding,
): String {
    val converted = StringBuilder(text.length)
    var segmentStart = 0
    var index = 0

    while (index < text.length) {
        val sequenceLength = when {
            text[index] == '\r' &&
                index + 1 < text.length &&
                text[index + 1] == '\n' -> 2

            text[index] == '\r' || text[index] == '\n' -> 1
            else -> {
                index += 1
                continue
            }
        }
        // For example, "a\r\nb\rc" converted with LF becomes "a\nb\nc".
        converted.append(text, segmentStart, index)
        converted.append(lineEnding.sequence)
        index += sequenceLength
        segmentStart = index
    }

    // Appends the tail after the last break, or the whole text if there was none.
    converted.append(text, segmentStart, text.length)
    return converted.toString()
}
