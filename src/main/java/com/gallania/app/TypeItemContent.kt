package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one Pill per string and uses the item itself as the label.
 */
class TypeItemContent(private val items: List<String>, private val typeState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]

        // The Pill is selected only on an exact, case-sensitive match with readPropertyType;
        // remember(item) keeps the callback per item.
        Pill(
            text = item,
            selected = readPropertyType(typeState) == item,
            onClick = remember(item) { SetPropertyType(item, typeState) }
        )
    }
}
