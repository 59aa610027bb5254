package com.gallania.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Content lambda for the listing-type FlowRow.
class ListingEditorTypeContent(
    private val types: List<String>,
    private val typeState: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Tapping a pill replaces typeState, so only one type can show as selected.
        types.forEach { t -> Pill(t, typeState.value == t, { typeState.value = t }) }
    }
}
