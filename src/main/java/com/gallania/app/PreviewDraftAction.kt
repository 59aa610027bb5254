/*
 * Callable that writes its draft into the previewing state each time it is invoked.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState

internal class PreviewDraftAction(
    private val draft: Draft,
    private val previewing: MutableState<Draft?>,
) : () -> Unit {
    override fun invoke() {
        previewing.value = draft
    }
}
