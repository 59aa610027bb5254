package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one Pill per string and uses the item itself as the label.
 */
class FurnishedItemContent(private val items: List<String>, private val furnishedState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]

        // The Pill is selected only on an exact, case-sensitive match with readFurnished;
        // remember(item) keeps the callback per item.
        Pill(
            text = item,
            selected = readFurnished(furnishedState) == item,
            onClick = remember(item) { SetFurnished(item, furnishedState) }
        )
    }
}
