/*
 * Draws one selectable pill for the key/label pair at the index; it shows as selected when the
 * shared segment holds its key, and a tap stores that key.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.BrowseSegmentItem(
    index: Int,
    items: List<Pair<String, String>>,
    segment: MutableState<String>
) {
    val (key, label) = items[index]
    val selected = segment.value == key
    // Remembering per segment and key keeps the same click lambda across recompositions.
    val onClick = remember(segment, key) { { segment.value = key } }
    Pill(label, selected = selected, onClick = onClick, Modifier, true)
}
