/*
 * Callable that writes its draft into the renaming state each time it is invoked.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState

internal class RenameDraftAction(
    private val draft: Draft,
    private val renaming: MutableState<Draft?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = draft
    }
}
