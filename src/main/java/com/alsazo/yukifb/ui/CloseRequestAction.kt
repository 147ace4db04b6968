package com.alsazo.yukifb.ui

import androidx.compose.runtime.MutableState

// Forwards a close request of the text editor with its captured state.
internal class CloseRequestAction(
    private val dirty: Boolean,
    private val readOnly: Boolean,
    private val onClose: () -> Unit,
    private val showDiscardConfirmation: MutableState<Boolean>
) : () -> Unit {
    /**
     * dirty and readOnly are fixed at construction, so later edits need a new instance.
     */
    override fun invoke() {
        textFileEditorRequestClose(dirty, readOnly, onClose, showDiscardConfirmation)
    }
}
