/*
 * Holds an editable text document that is always kept with LF line endings inside the text field,
 * plus the encoding and line ending the user picked. The constructors and replaceDocument detect
 * the source endings on the raw text, normalize it to LF and record a saved snapshot. The
 * selectors change the current choices, and hasUnsavedChanges compares them with that snapshot.
 * createSaveRequest converts the LF text back to the chosen ending. markSaved then copies the
 * current values into the snapshot, so edits made between the two calls would count as saved
 * without being in the request.
 */
package com.alsazo.yukifb.state

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.placeCursorAtEnd
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alsazo.yukifb.model.TextFileEncoding
import com.alsazo.yukifb.model.TextFileSaveRequest
import com.alsazo.yukifb.model.TextLineEnding
import com.alsazo.yukifb.model.convertTextLineEndings
import com.alsazo.yukifb.model.detectTextLineEndings

@Stable
class TextFileEditorState private constructor(
    initialText: String,
    initialEncoding: TextFileEncoding,
    initialLineEnding: TextLineEnding?,
    // Distinguishes the private constructor from the public three-argument one.
    @Suppress("UNUSED_PARAMETER") marker: Unit,
) {
    /**
     * With no encoding given, UTF_8 is used and the line ending comes from detection.
     */
    constructor(initialText: String = "") : this(initialText, TextFileEncoding.UTF_8, null, Unit)

    constructor(
        initialText: String,
        initialEncoding: TextFileEncoding,
        initialLineEnding: TextLineEnding? = null,
    ) : this(initialText, initialEncoding, initialLineEnding, Unit)

    /**
     * Detection must run on the raw text, because after LF normalization every break looks the
     * same.
     */
    private val initialLineEndingDetection = detectTextLineEndings(initialText)
    private val normalizedInitialText = convertTextLineEndings(initialText, TextLineEnding.LF)
    val textFieldState = TextFieldState(initialText = normalizedInitialText)

    private var savedText by mutableStateOf(normalizedInitialText)
    private var savedEncoding by mutableStateOf(initialEncoding)
    private var savedLineEnding by mutableStateOf(
        initialLineEnding ?: initialLineEndingDetection.dominant ?: TextLineEnding.LF,
    )
    /**
     * Marks a pending save that unifies mixed endings even when the chosen ending equals the saved
     * one.
     */
    private var lineEndingRewriteRequested by mutableStateOf(false)

    var encoding by mutableStateOf(initialEncoding)
        private set
    var lineEnding by mutableStateOf(savedLineEnding)
        private set
    var sourceLineEndings by mutableStateOf(initialLineEndingDetection)
        private set

    val text: String
        get() = textFieldState.text.toString()

    val hasUnsavedChanges: Boolean
        get() = text != savedText ||
            encoding != savedEncoding ||
            lineEnding != savedLineEnding ||
            lineEndingRewriteRequested

    fun selectEncoding(encoding: TextFileEncoding) {
        this.encoding = encoding
    }

    fun selectLineEnding(lineEnding: TextLineEnding) {
        this.lineEnding = lineEnding
        // Example: a file mostly CRLF with some LF has CRLF saved. Picking CRLF leaves lineEnding
        // equal to savedLineEnding, so without this flag no unsaved change would show, even though
        // saving rewrites the LF lines.
        if (sourceLineEndings.isMixed) lineEndingRewriteRequested = true
    }

    fun replaceDocument(
        text: String,
        encoding: TextFileEncoding,
        lineEnding: TextLineEnding? = null,
    ) {
        val detected = detectTextLineEndings(text)
        val normalized = convertTextLineEndings(text, TextLineEnding.LF)
        val detectedLineEnding = lineEnding ?: detected.dominant ?: TextLineEnding.LF
        // Replaces the whole buffer in one edit and moves the cursor to the end.
        textFieldState.edit {
            replace(0, length, normalized)
            placeCursorAtEnd()
        }
        // Current and saved values get identical values here, so a freshly loaded document has no
        // unsaved changes.
        this.encoding = encoding
        this.lineEnding = detectedLineEnding
        sourceLineEndings = detected
        savedText = normalized
        savedEncoding = encoding
        savedLineEnding = detectedLineEnding
        lineEndingRewriteRequested = false
    }

    fun createSaveRequest(): TextFileSaveRequest = TextFileSaveRequest(
        text = convertTextLineEndings(text, lineEnding),
        encoding = encoding,
        lineEnding = lineEnding,
    )

    fun markSaved() {
        savedText = text
        savedEncoding = encoding
        savedLineEnding = lineEnding
        // Detects on the converted text that was actually written, so endings no longer count as
        // mixed after a save that unified them.
        sourceLineEndings = detectTextLineEndings(createSaveRequest().text)
        lineEndingRewriteRequested = false
    }
}
