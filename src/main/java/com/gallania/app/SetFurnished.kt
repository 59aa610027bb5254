package com.gallania.app

import androidx.compose.runtime.MutableState

/**
 * Stores the value at construction, so every invoke passes that same value to writeFurnished.
 */
class SetFurnished(private val value: String, private val state: MutableState<String>) : () -> Unit {
    override fun invoke() {
        writeFurnished(state, value)
    }
}
