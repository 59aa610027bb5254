/*
 * Shows items[index] as a Pill with false as its second argument. Tapping it hands that string and
 * both query states to queryPillAction.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.BrowseQueryPillItem(
    index: Int,
    items: List<String>,
    query: MutableState<String>,
    applied: MutableState<String>
) {
val q = items[index]
Pill(q, false, { queryPillAction(q, query, applied) })
}
