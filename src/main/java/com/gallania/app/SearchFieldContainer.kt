/*
 * Wraps a search input, drawing a one-line muted placeholder before the inner content only while
 * the query is empty.
 */
package com.gallania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun SearchFieldContainer(
    query: MutableState<String>,
    inner: @Composable () -> Unit
) {
    // Placeholder shown while the query is empty
    if (query.value.isEmpty()) {
        Text("Search by location, property or keyword", color = Brand.muted, fontSize = 14.sp, maxLines = 1)
    }
    // Inner content composes on every pass, with or without the placeholder.
    inner()
}
