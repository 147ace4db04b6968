/*
 * Provides Compose factories that keep one editor state across recompositions, plus line-count
 * helpers for a line-number gutter. The remember calls take no keys, so later changes to the
 * initial arguments are ignored.
 */
@file:JvmName("TextFileEditorStateKt")

package com.alsazo.yukifb.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alsazo.yukifb.model.TextFileEncoding
import com.alsazo.yukifb.model.TextLineEnding
import com.alsazo.yukifb.model.detectTextLineEndings

@Composable
fun rememberTextFileEditorState(initialText: String = ""): TextFileEditorState =
    remember { TextFileEditorState(initialText = initialText) }

@Composable
fun rememberTextFileEditorState(
    initialText: String = "",
    initialEncoding: TextFileEncoding,
    initialLineEnding: TextLineEnding? = null,
): TextFileEditorState = remember {
    TextFileEditorState(
        initialText = initialText,
        initialEncoding = initialEncoding,
        initialLineEnding = initialLineEnding,
    )
}

/**
 * Returns one more than the detected break count, so "a\nb" gives 2 and text without breaks gives
 * 1.
 */
fun countTextLines(text: CharSequence): Int = detectTextLineEndings(text).totalCount + 1

/**
 * A count below 1 is raised to 1, so 0 yields "1". A count of 3 yields "1\n2\n3".
 */
fun lineNumberText(lineCount: Int): String =
    (1..lineCount.coerceAtLeast(1)).joinToString(separator = "\n")
