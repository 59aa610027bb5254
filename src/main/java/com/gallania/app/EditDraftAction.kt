/*
 * Callable that writes its draft into the editing state each time it is invoked.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState

internal class EditDraftAction(
    private val draft: Draft,
    private val editing: MutableState<Draft?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = draft
    }
}
