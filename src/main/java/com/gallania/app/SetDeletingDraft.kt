/*
 * Marks its draft as pending deletion by storing it in the shared deleting state.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState

internal class SetDeletingDraft(
    private val draft: Draft,
    private val deleting: MutableState<Draft?>,
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = draft
    }
}
