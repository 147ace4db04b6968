package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.TextLineEnding
import com.alsazo.yukifb.state.TextFileEditorState

// Passes a chosen line ending on to the editor state.
internal class LineEndingSelector(
    private val state: TextFileEditorState
) : (TextLineEnding) -> Unit {
    /**
     * The choice is passed on unchanged; this class adds no checks of its own.
     */
    override operator fun invoke(lineEnding: TextLineEnding) {
        state.selectLineEnding(lineEnding)
    }
}
