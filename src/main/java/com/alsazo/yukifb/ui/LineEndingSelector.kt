package com.alsazo.yukifb.ui

import com.alsazo.yukifb.model.TextLineEnding
import com.alsazo.yukifb.state.TextFileEditorState

// Passes a chosen line ending on to the editor state.
internal class LineEndingSelector(
    private val state: TextFileEditorState
) : Function1<TextLineEnding, Unit> {
    /**
     * The choice is passed on unchanged; this class adds no checks of its own.
     */
    override operator fun invoke(p1: TextLineEnding) {
        state.selectLineEnding(p1)
    }
}
