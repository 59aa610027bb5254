/*
 * Reads the value and label pair at an index inside a lazy list item, and ties the pill to the
 * shared tab and expanded states.
 */
package com.gallania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Renders one tab pill; clicking it selects the tab and collapses the menu.
class ListScreenItemContent(
    private val items: List<Pair<String, String>>,
    private val tab: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (value, label) = items[index]
        val isSelected = tab.value == value
        // Keyed on value, so the click lambda is rebuilt only when this item's value changes.
        val click = remember(value) {
            { tab.value = value; expanded.value = false }
        }
        Pill(label, isSelected, click)
    }
}
