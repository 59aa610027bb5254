package com.gallania.app

import androidx.compose.runtime.MutableState

/**
 * Same effect as EditDraftAction: puts this draft into editing.
 */
internal class OpenDraftAction(
    private val draft: Draft,
    private val editing: MutableState<Draft?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = draft
    }
}
