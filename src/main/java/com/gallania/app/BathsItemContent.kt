/*
 * Renders the Pill for items[i], labelled "Any" for 0 or "n+" otherwise (3 gives "3+"), and
 * selected when readBaths(bathsState) equals that item.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class BathsItemContent(private val items: List<Int>, private val bathsState: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val label = if (item == 0) "Any" else "$item+"
        val current = readBaths(bathsState)
        // remember(item) reuses the SetBaths(item, bathsState) value until this slot's item
        // changes.
        Pill(
            text = label,
            selected = current == item,
            onClick = remember(item) { SetBaths(item, bathsState) }
        )
    }
}
