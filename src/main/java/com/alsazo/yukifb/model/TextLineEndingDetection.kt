/*
 * Holds the counts from detectTextLineEndings and its dominant pick.
 */
package com.alsazo.yukifb.model

data class TextLineEndingDetection(
    val dominant: TextLineEnding?,
    val lfCount: Int,
    val crCount: Int,
    val crlfCount: Int,
) {
    val totalCount: Int
        get() = lfCount + crCount + crlfCount

    /**
     * Mixed when at least two of the three counts are non-zero.
     */
    val isMixed: Boolean
        get() = listOf(lfCount, crCount, crlfCount).count { it > 0 } > 1
}
