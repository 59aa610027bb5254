/*
 * Renders the quick reply at a lazy-list index as a Pill whose click acts on the shared text
 * state.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class QuickReplyItem(
    private val items: List<String>,
    private val text: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.apply {
            val k = items[index]
            // Keyed on text and reply, so recomposition reuses the same handler.
            val onClick = remember(text, k) { QuickReplyAction(k, text) }
            Pill(k, false, onClick)
        }
    }
}
