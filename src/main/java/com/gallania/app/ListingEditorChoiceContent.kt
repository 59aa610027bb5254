package com.gallania.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Content for a single-choice field's FlowRow: one pill per choice.
class ListingEditorChoiceContent(
    private val choices: List<String>,
    private val choiceState: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Tapping a pill replaces choiceState, so only one choice can show as selected.
        choices.forEach { t -> Pill(t, choiceState.value == t, { choiceState.value = t }) }
    }
}
