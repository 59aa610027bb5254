/*
 * Renders the Pill for items[i], labelled "Any" for 0 or "n+" otherwise (2 gives "2+"), and
 * selected when readBeds(bedsState) equals that item.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class BedsItemContent(private val items: List<Int>, private val bedsState: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val label = if (item == 0) "Any" else "$item+"
        val current = readBeds(bedsState)

        // remember(item) reuses the SetBeds(item, bedsState) value until this slot's item changes.
        Pill(
            text = label,
            selected = current == item,
            onClick = remember(item) { SetBeds(item, bedsState) }
        )
    }
}
