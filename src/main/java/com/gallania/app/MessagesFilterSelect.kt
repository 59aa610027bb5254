package com.gallania.app

import androidx.compose.runtime.MutableState

// Selects the given filter key on the messages screen.
internal class MessagesFilterSelect(
    private val k: String,
    private val filter: MutableState<String>,
) : () -> Unit {
    /**
     * Replaces the current filter; choosing the same key again changes nothing.
     */
    override fun invoke() {
        filter.value = k
    }
}
