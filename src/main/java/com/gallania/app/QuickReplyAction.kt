package com.gallania.app

import androidx.compose.runtime.MutableState

// Quick-reply click: set the draft to that canned reply.
class QuickReplyAction(private val reply: String, private val textState: MutableState<String>) : () -> Unit {
    /**
     * Replaces the whole draft and discards any typed text.
     */
    override fun invoke() { textState.value = reply }
}
