/*
 * Pairs each supported text encoding with its charset name, display label and byte-order-mark
 * flag.
 */
package com.alsazo.yukifb.model

enum class TextFileEncoding(
    val charsetName: String,
    val displayName: String = charsetName,
    val usesByteOrderMark: Boolean = false,
) {
    UTF_8(charsetName = "UTF-8"),
    /**
     * Uses the same charset as UTF_8; only its label and the BOM flag differ.
     */
    UTF_8_BOM(
        charsetName = "UTF-8",
        displayName = "UTF-8 BOM",
        usesByteOrderMark = true,
    ),
    UTF_16_BE(charsetName = "UTF-16BE"),
    UTF_16_LE(charsetName = "UTF-16LE"),
    UTF_32_BE(charsetName = "UTF-32BE"),
    UTF_32_LE(charsetName = "UTF-32LE"),
}
