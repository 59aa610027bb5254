/*
 * Emits a placeholder hint while the search query is empty, always followed by the supplied
 * content.
 */
package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
private fun SearchPlaceholderSlot(
    query: MutableState<String>,
    content: @Composable () -> Unit,
) {
    // Reading query.value subscribes to it, so clearing the text brings the hint back.
    if (query.value.isEmpty()) {
        Text(
            "Search conversations, people or properties…",
            color = Brand.muted,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
    content()
}
