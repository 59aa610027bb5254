package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Decoration box of the search field: shows the placeholder while the query is empty, then the field itself.
@Composable
internal fun SearchPlaceholderDecorator(query: MutableState<String>, inner: @Composable () -> Unit) {
    // Only an exactly empty query shows the placeholder; a single space already hides it.
    if (query.value.isEmpty()) {
        Text(
            text = "Search location, property, agent or developer\u2026",
            color = Brand.muted,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
    // Always called, whatever the query; the editable text is drawn only through inner.
    inner()
}
